/*
 * Spawns a short-lived debris entity for a broken block and keeps its parameters in synched entity
 * data so every client sees the same values. `spawn` fills the source block state id, a random
 * seed, the shard count and the energy, then adds the entity to the level. Each tick the server
 * counts the entity's age and discards it after `LIFETIME` ticks, while the client hands it to
 * `CLIENT_HOOKS.shardTick`. The entity takes no damage, can't be picked and is discarded when
 * loaded from a save.
 */
package garvetia;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Short-lived fracture debris. The source block, a random seed, the shard count and the energy
 *  are kept in synched entity data; the client side is driven through the client hooks. */
public class ShardBurst extends Entity {
    /**
     * Ticks of age; since `life` starts at 0 and the check is `life > LIFETIME`, the server
     * discards the entity on its 501st tick.
     */
    public static final int LIFETIME = 500;

    /**
     * Holds `Block.getId(state)`, which `source()` turns back into a state with `Block.stateById`.
     */
    private static final EntityDataAccessor<Integer> SOURCE =
            SynchedEntityData.defineId(ShardBurst.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SEED =
            SynchedEntityData.defineId(ShardBurst.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COUNT =
            SynchedEntityData.defineId(ShardBurst.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> ENERGY =
            SynchedEntityData.defineId(ShardBurst.class, EntityDataSerializers.FLOAT);

    /**
     * Not synched or saved, so the client counts its own ticks from when it added the entity.
     */
    private int life;
    /**
     * Opaque slot for the client hooks; nothing in this class reads it.
     */
    public Object clientData;

    public ShardBurst(EntityType<? extends ShardBurst> type, Level level) {
        super(type, level);
        this.noPhysics = true;            // no collision with the world
    }

    static void spawn(ServerLevel level, BlockPos pos, BlockState source, int count, float energy) {
        var shard = GarvetiaMod.SHARDS.create(level, EntitySpawnReason.TRIGGERED);
        // `create` can return null, and then nothing is spawned.
        if (shard == null) {
            return;
        }
        // The data is set before `addFreshEntity`, so the entity already carries these values when
        // it joins the level.
        shard.entityData.set(SOURCE, Block.getId(source));
        shard.entityData.set(SEED, level.getRandom().nextInt());
        shard.entityData.set(COUNT, count);
        shard.entityData.set(ENERGY, energy);
        // The block's minimum corner, so the box from `makeBoundingBox` covers exactly that block.
        shard.setPos(pos.getX(), pos.getY(), pos.getZ());
        level.addFreshEntity(shard);
    }

    public BlockState source() {
        return Block.stateById(entityData.get(SOURCE));
    }

    public int seed() {
        return entityData.get(SEED);
    }

    public int count() {
        return entityData.get(COUNT);
    }

    public float energy() {
        return entityData.get(ENERGY);
    }

    public int life() {
        return life;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults stand until real values are set; `spawn` overwrites all four.
        builder.define(SOURCE, 0);
        builder.define(SEED, 0);
        builder.define(COUNT, 16);
        builder.define(ENERGY, 1f);
    }

    @Override
    public void tick() {
        super.tick();
        life++;
        // Only the server removes the burst; the client side only drives its visual hook.
        if (level() instanceof ServerLevel) {
            if (life > LIFETIME) {
                discard();
            }
        } else {
            GarvetiaMod.CLIENT_HOOKS.shardTick(this);
        }
    }

    /** The box is the 1-block cube at the burst's position. */
    @Override
    protected AABB makeBoundingBox(Vec3 pos) {
        return new AABB(pos.x, pos.y, pos.z, pos.x + 1, pos.y + 1, pos.z + 1);
    }

    /** Render out to 80 blocks, independent of the small bounding box. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        // Compares squared distances, so 80 blocks becomes 6400.
        return distanceSqr < 80.0 * 80.0;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Returning false ignores all damage.
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        discard();                        // nothing worth resuming across a restart
    }
}
