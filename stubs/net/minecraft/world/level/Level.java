// Stand-in for the Minecraft host: a flat world (stone at y 62 and below, air above) under a map of the
// blocks set, with block entities, entities and simple light.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public abstract class Level implements BlockGetter {
    public static final int MIN_Y = -64, MAX_Y = 320, GROUND_Y = 62;

    /** The blocks set over the flat ground; a client level shares its server's. */
    protected static final class Terrain {
        final Map<Long, BlockState> set = new HashMap<>();
        int top = GROUND_Y;
    }

    protected final Terrain terrain;
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final RandomSource random = RandomSource.create();

    protected Level(@Nullable Level shareTerrainWith) {
        terrain = shareTerrainWith != null ? shareTerrainWith.terrain : new Terrain();
    }

    /** Host: a reloaded level starts with the same blocks. */
    protected void copyTerrainTo(Level fresh) {
        fresh.terrain.set.putAll(terrain.set);
        fresh.terrain.top = terrain.top;
    }

    public abstract boolean isClientSide();

    public int getMinY() {
        return MIN_Y;
    }

    public RandomSource getRandom() {
        return random;
    }

    public HolderLookup.Provider registryAccess() {
        return HolderLookup.Provider.EMPTY;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (pos.getY() < MIN_Y || pos.getY() >= MAX_Y) return Blocks.AIR.defaultBlockState();
        BlockState set = terrain.set.get(pos.asLong());
        if (set != null) return set;
        return (pos.getY() <= GROUND_Y ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    /** Sets the block; a block entity goes with the block that has one. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < MIN_Y || pos.getY() >= MAX_Y) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        terrain.set.put(pos.asLong(), state);
        if (!state.isAir()) terrain.top = Math.max(terrain.top, pos.getY());
        BlockEntity existing = blockEntities.remove(pos);
        if (existing != null) existing.setRemoved();
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity be = entityBlock.newBlockEntity(pos.immutable(), state);
            if (be != null) {
                be.setLevel(this);
                blockEntities.put(pos.immutable(), be);
            }
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public @Nullable Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        entities.put(entity.getId(), entity);
        return true;
    }

    /**
     * Sky light is 15 where the column above is open, 14 beside an open column, else 0; block light is a
     * block's own emission, or its neighbours' less one. A solid block has none of either.
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        BlockState here = getBlockState(pos);
        if (here.isSolidRender()) return 0;
        if (layer == LightLayer.BLOCK) {
            int light = here.getLightEmission();
            for (Direction d : Direction.values()) light = Math.max(light, getBlockState(pos.relative(d)).getLightEmission() - 1);
            return light;
        }
        if (skyOpen(pos.getX(), pos.getY(), pos.getZ())) return 15;
        for (Direction d : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            if (skyOpen(pos.getX() + d.getStepX(), pos.getY(), pos.getZ() + d.getStepZ())) return 14;
        }
        return 0;
    }

    private boolean skyOpen(int x, int y, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int yy = y; yy <= terrain.top; yy++) {
            if (getBlockState(p.set(x, yy, z)).isSolidRender()) return false;
        }
        return true;
    }

    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
    }

    /** Tells clients the block changed; flag 2 sends the block entity's update packet. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER
    }
}
