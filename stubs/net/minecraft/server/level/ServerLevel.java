// Stand-in for the Minecraft host: the server's level. One tick() runs the block entity tickers, the
// entities' tick(), then END_LEVEL_TICK. Sounds, particles and explosions are recorded for the host to
// print; the level can be saved and loaded into a fresh one, as a world reload does.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class ServerLevel extends Level {
    public record Sound(SoundEvent event, double x, double y, double z, float volume, float pitch) {}

    public record Particles(ParticleOptions options, double x, double y, double z, int count) {}

    public record Explosion(double x, double y, double z, float radius) {}

    /** What the level played, sent and set off since the host last cleared these lists. */
    public final List<Sound> sounds = new ArrayList<>();
    public final List<Particles> particles = new ArrayList<>();
    public final List<Explosion> explosions = new ArrayList<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private @Nullable ClientLevel mirror;

    public ServerLevel() {
        super(null);
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    public List<ServerPlayer> players() {
        return players;
    }

    /** Host: a player joins and starts tracking every entity. */
    public void addPlayer(ServerPlayer player) {
        player.setLevel(this);
        players.add(player);
        entities.put(player.getId(), player);
        for (Entity e : getAllEntities()) {
            if (e != player) EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(e, player);
        }
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        for (ServerPlayer p : List.copyOf(players)) EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(entity, p);
        return true;
    }

    public @Nullable Entity getEntity(UUID uuid) {
        for (Entity e : entities.values()) if (e.getUUID().equals(uuid) && !e.isRemoved()) return e;
        return null;
    }

    /** A discarded entity leaves the level at once. */
    public List<Entity> getAllEntities() {
        return entities.values().stream().filter(e -> !e.isRemoved()).toList();
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box)) out.add(type.cast(e));
        }
        return out;
    }

    /**
     * The excepted player and the sound source are ignored here and every call is recorded, unlike
     * Minecraft, which sends the sound to nearby players other than the excepted one.
     */
    @Override
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new Sound(sound, x, y, z, volume, pitch));
    }

    /**
     * Returns count here, not the number of players the particles reached as in Minecraft, and the
     * spread and speed are ignored.
     */
    public int sendParticles(ParticleOptions options, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        particles.add(new Particles(options, x, y, z, count));
        return count;
    }

    /**
     * Hurts every entity within twice the radius, more the nearer it is; no blocks are destroyed here.
     */
    @Override
    public void explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        explosions.add(new Explosion(x, y, z, radius));
        playSound(null, x, y, z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 4f, 1f);
        sendParticles(ParticleTypes.EXPLOSION, x, y, z, 1, 0, 0, 0, 0);
        Vec3 center = new Vec3(x, y, z);
        double reach = radius * 2.0;
        // Unlike Minecraft, entities are hurt as if fully exposed, with no check for blocks in
        // between, and get no knockback.
        for (Entity e : getAllEntities()) {
            if (e == source || e.isRemoved()) continue;
            double dist = e.position().distanceTo(center) / reach;
            if (dist > 1) continue;
            double impact = 1 - dist;
            float damage = (float) ((impact * impact + impact) / 2 * 7 * reach + 1);
            e.hurtServer(this, new DamageSource(DamageType.EXPLOSION, center), damage);
        }
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity be = getBlockEntity(pos);
        if (mirror != null && be != null && (flags & 2) != 0 && be.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet) {
            mirror.queue(packet);
        }
    }

    /** Host: the client level that mirrors this one. */
    public void setMirror(@Nullable ClientLevel mirror) {
        this.mirror = mirror;
    }

    public List<BlockEntity> blockEntityList() {
        return List.copyOf(blockEntities.values());
    }

    /** Host: one server tick. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tick() {
        for (BlockEntity be : blockEntityList()) {
            if (be.isRemoved()) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (state.getBlock() instanceof EntityBlock eb) {
                BlockEntityTicker ticker = eb.getTicker(this, state, (BlockEntityType) be.getType());
                if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
            }
        }
        for (Entity e : getAllEntities()) {
            if (e.isRemoved()) continue;
            e.setOldPosAndRot();
            e.tick();
        }
        entities.values().removeIf(Entity::isRemoved);
        ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(this);
    }

    /** Host: saves every block, block entity and entity, and loads them into a fresh level with the same players. */
    public ServerLevel reload() {
        ServerLevel fresh = new ServerLevel();
        copyTerrainTo(fresh);
        for (BlockEntity be : blockEntityList()) {
            CompoundTag tag = be.saveCustomOnly(registryAccess());
            BlockEntity loaded = be.getType().create(be.getBlockPos(), be.getBlockState());
            loaded.loadCustomOnly(tag);
            loaded.setLevel(fresh);
            fresh.blockEntities.put(be.getBlockPos(), loaded);
        }
        for (Entity e : getAllEntities()) {
            if (e instanceof Player || e.isRemoved()) continue;
            CompoundTag tag = new CompoundTag();
            e.save(new ValueOutput(tag));
            var type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse((String) tag.get("id")));
            Entity loaded = type.create(fresh, EntitySpawnReason.LOAD);
            loaded.load(new ValueInput(tag));
            fresh.addFreshEntity(loaded);
        }
        for (ServerPlayer p : players) fresh.addPlayer(p);
        return fresh;
    }
}
