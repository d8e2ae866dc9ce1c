// Stand-in for the Minecraft host: the state of a block (one state per block here).
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Each block has just one state here, so the codec saves only the block id and no property values,
 * unlike Minecraft, where a block has a state for each mix of its properties. The fluid state is
 * always empty, even for a block that holds water. The collision context is ignored, whereas
 * Minecraft lets a shape depend on who asks.
 */
public final class BlockState {
    /** Saved as the block's id. */
    public static final Codec<BlockState> CODEC = Codec.of(
            state -> BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(),
            saved -> {
                Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse((String) saved));
                if (block == null) throw new IllegalArgumentException("Unknown block " + saved);
                return block.defaultBlockState();
            });

    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    private BlockBehaviour.Properties props() {
        return block.properties();
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return props().tags.contains(tag);
    }

    public boolean isAir() {
        return block.isAirBlock();
    }

    public boolean hasBlockEntity() {
        return block instanceof EntityBlock;
    }

    public FluidState getFluidState() {
        return FluidState.EMPTY;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return props().destroyTime;
    }

    public SoundType getSoundType() {
        return props().soundType;
    }

    public int getLightEmission() {
        return props().lightEmission;
    }

    /** Light does not pass a full block that occludes. */
    public boolean isSolidRender() {
        return props().canOcclude && props().shape.isFullBlock();
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return props().shape;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return props().collisionShape != null ? props().collisionShape : props().shape;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(level, pos);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos).isFullBlock();
    }

    /** A player's right click on this block with an empty hand. */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.use(this, level, hit.getBlockPos(), player, hit);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}";
    }
}
