/*
 * A game entity backed by a lazily built particle solver whose coordinates are local to an integer
 * block origin. fromBlock replaces a block with a one-block particle volume. Each server tick
 * either discards an empty body or queues it with CrushWorld, and each client tick goes to the
 * client hooks. The synced source block id drives the cached block state, the material and the
 * solver settings. updateShape and setShape keep the entity position and footprint matched to the
 * cloud. Saving writes the raw float bits of the particles, and loading rebuilds the solver from
 * them.
 */
package garvetia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import garvetia.sim.Mover;
import garvetia.sim.MpmSolver;
import garvetia.sim.StaticWorld;

/**
 * A mass of crushable material represented as a single entity riding an
 * {@link MpmSolver} particle cloud. Its bounding box follows the cloud's footprint.
 */
public class CrushBody extends Entity {
    /**
     * Holds the source block state id, synced to clients; source() and material() derive from it.
     */
    private static final EntityDataAccessor<Integer> SOURCE =
            SynchedEntityData.defineId(CrushBody.class, EntityDataSerializers.INT);

    /**
     * Built on first use by solver(); a null solver is treated like an empty one by particleCount,
     * updateShape and tick.
     */
    MpmSolver solver;
    /**
     * The integer origin; solver positions are relative to it, and setShape and fullBounds add it
     * back.
     */
    int ox, oy, oz;
    boolean sleeping;
    int restTicks;
    long worldHash;
    /** A full snapshot must be sent next. */
    boolean fullSyncNeeded = true;
    final StaticWorld world = new StaticWorld();
    final List<Mover> movers = new ArrayList<>();
    final List<PressBlockEntity> moverPresses = new ArrayList<>();
    /** Solver step cost (diagnostics). */
    public long lastStepNanos;
    /** Local-space bounds {minX, minY, minZ, maxX, maxY, maxZ}. */
    public final float[] bounds = new float[6];
    /**
     * Footprint offsets around the entity position, plus height; the defaults give a 1×1×1 box
     * until setShape runs.
     */
    private float rx0 = -0.5f, rz0 = -0.5f, rx1 = 0.5f, rz1 = 0.5f, height = 1f;
    private @Nullable BlockState sourceCache;
    private @Nullable CrushMaterial matCache;
    /** Client-side state. */
    public Object clientData;

    public CrushBody(EntityType<? extends CrushBody> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * Turn a crushable block into its particle entity at the same position and size.
     * The source block is removed on the spot; the solver fills the same world volume.
     */
    static @Nullable CrushBody fromBlock(ServerLevel level, BlockPos pos, BlockState state, CrushMaterial mat) {
        CrushBody body = GarvetiaMod.BODY.create(level, EntitySpawnReason.TRIGGERED);
        // Entity creation may fail, so callers must handle a null result.
        if (body == null) return null;
        body.entityData.set(SOURCE, Block.getId(state));
        body.ox = pos.getX();
        body.oy = pos.getY();
        body.oz = pos.getZ();
        // The origin is the block corner, so the local box from (0,0,0) to (1,1,1) covers exactly
        // the volume of the removed block.
        body.solver().fillBox(0, 0, 0, 1, 1, 1, pos.asLong());
        // Shaping before addFreshEntity makes the entity spawn already matching its cloud, and a
        // filled solver keeps the first server tick from discarding it.
        body.updateShape();
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.addFreshEntity(body);
        return body;
    }

    public BlockState source() {
        int id = entityData.get(SOURCE);
        BlockState s = sourceCache;
        // Re-resolves when the synced id changes and clears matCache, so material() recomputes for
        // the new block.
        if (s == null || Block.getId(s) != id) {
            s = sourceCache = Block.stateById(id);
            matCache = null;
        }
        return s;
    }

    void setSource(BlockState source) {
        entityData.set(SOURCE, Block.getId(source));
        // A changed source requires clients to receive a full snapshot.
        fullSyncNeeded = true;
    }

    public CrushMaterial material() {
        BlockState s = source();
        if (matCache == null) matCache = CrushMaterial.of(s);
        return matCache;
    }

    /** Gel-type masses are not solid and cannot be collided with. */
    public boolean solid() {
        return material().kind != CrushMaterial.Kind.GEL;
    }

    public Component sourceName() {
        return source().getBlock().getName();
    }

    MpmSolver solver() {
        if (solver == null) {
            CrushMaterial mat = material();
            // Uses the material's simulation settings, falling back to plasticSim. The solver is
            // built only once, so a later source change keeps the existing solver unless it is set
            // to null first, as the load path does.
            solver = new MpmSolver(mat.sim != null ? mat.sim : CrushMaterial.plasticSim(),
                    GarvetiaConfig.cellsPerBlock, 2);
        }
        return solver;
    }

    public int particleCount() {
        return solver == null ? 0 : solver.n;
    }

    public void wake() {
        sleeping = false;
        restTicks = 0;
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SOURCE, Block.getId(Blocks.IRON_BLOCK.defaultBlockState()));
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel serverLevel) {
            // A body with no particles removes itself on the server.
            if (solver == null || solver.n == 0) {
                discard();
                return;
            }
            CrushWorld.enqueue(serverLevel, this);
        } else {
            GarvetiaMod.CLIENT_HOOKS.clientTick(this);
        }
    }

    /**
     * Recompute the local-space bounds and place the entity at the cloud's horizontal
     * center, so the particles and the bounding box agree.
     */
    void updateShape() {
        if (solver == null || solver.n == 0) {
            return;
        }
        float[] b = solver.bounds();
        double cx = 0, cz = 0;
        // Uses the mean particle x and z, not the bounds center: particles at x 0.1, 0.1 and 0.9
        // give cx ≈ 0.367, while the bounds center is 0.5.
        for (int i = 0; i < solver.n; i++) {
            cx += solver.x[i * 3];
            cz += solver.x[i * 3 + 2];
        }
        setShape(b, cx / solver.n, cz / solver.n);
    }

    public void setShape(float[] b, double cx, double cz) {
        System.arraycopy(b, 0, bounds, 0, 6);
        if (solid()) {
            // Exact local footprint around the center.
            rx0 = (float) (b[0] - cx);
            rx1 = (float) (b[3] - cx);
            rz0 = (float) (b[2] - cz);
            rz1 = (float) (b[5] - cz);
        } else {
            // Gel masses get a square footprint from the smaller horizontal extent, clamped.
            float r = (float) Math.clamp(Math.min(b[3] - b[0], b[5] - b[2]) * 0.3, 0.25, 0.75);
            rx0 = rz0 = -r;
            rx1 = rz1 = r;
        }
        height = Math.clamp(b[4] - b[1], 0.05f, 2.5f);
        // The entity stands at the cloud's horizontal center and its lowest point, and
        // makeBoundingBox builds the box upward from there.
        setPos(ox + cx, oy + b[1], oz + cz);
        // Sets the previous position to the new one, so the jump is not treated as motion from the
        // old spot.
        setOldPosAndRot();
    }

    /** Client-side origin from replicated data. */
    public void setOriginClient(int x, int y, int z) {
        ox = x;
        oy = y;
        oz = z;
    }

    public int originX() {
        return ox;
    }

    public int originY() {
        return oy;
    }

    public int originZ() {
        return oz;
    }

    @Override
    protected AABB makeBoundingBox(Vec3 pos) {
        return new AABB(pos.x + rx0, pos.y, pos.z + rz0,
                pos.x + rx1, pos.y + height, pos.z + rz1);
    }

    /** World-space bounds of the particle cloud: the local bounds shifted by the origin. */
    public AABB fullBounds() {
        return new AABB(ox + bounds[0], oy + bounds[1], oz + bounds[2],
                ox + bounds[3], oy + bounds[4], oz + bounds[5]);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // Compares squared distances: the body renders within 96 blocks times the view scale.
        double r = 96.0 * getViewScale();
        return d < r * r;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        // Gel bodies cannot be collided with, and bodies never collide with each other.
        return solid() && !isRemoved() && !(other instanceof CrushBody);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(source().getBlock().asItem());
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Only gel masses react, and only to explosions: particles are pushed away from the blast.
        if (solver != null && source.is(DamageTypeTags.IS_EXPLOSION) && !solid()) {
            Vec3 p = source.getSourcePosition();
            // Without a source position, the blast is taken to be at the entity itself.
            if (p == null) p = position();
            float px = (float) (p.x - ox), py = (float) (p.y - oy), pz = (float) (p.z - oz);
            // Damage is capped at 60, so the strength peaks at 21.
            float strength = Math.min(amount, 60f) * 0.35f;
            MpmSolver s = solver;
            for (int i = 0; i < s.n; i++) {
                float dx = s.x[i * 3] - px, dy = s.x[i * 3 + 1] - py, dz = s.x[i * 3 + 2] - pz;
                // The 0.3 padding avoids division by zero at the blast point and bounds the push.
                // With amount 10, strength is 3.5; a particle 1.7 away gets dist 2 and f = 0.875.
                float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) + 0.3f;
                float f = strength / (dist * dist);
                s.v[i * 3] += dx / dist * f;
                // Adds an upward bias of 0.4·f on top of the radial push.
                s.v[i * 3 + 1] += (dy / dist + 0.4f) * f;
                s.v[i * 3 + 2] += dz / dist * f;
            }
            // Wakes the body so a resting mass responds to the new velocities.
            wake();
            return true;
        }
        return false;
    }

    /** Break apart on attack: drop the material and discard the entity. */
    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        if (attacker instanceof Player player && level() instanceof ServerLevel serverLevel && solver != null) {
            breakUp(serverLevel, player);
        }
        // Always returns true, so the base attack handling is skipped even when no break happens.
        return true;
    }

    void breakUp(ServerLevel level, @Nullable Player player) {
        BlockState source = source();
        // Creative-mode players get no drops; a null player, used for non-player causes, still
        // drops items.
        if (player == null || !player.getAbilities().instabuild) {
            for (ItemStack stack : CrushMaterial.drops(source, material())) {
                Block.popResource(level, BlockPos.containing(position()), stack);
            }
        }
        Vec3 p = position();
        level.playSound(null, p.x, p.y, p.z, source.getSoundType().getBreakSound(),
                SoundSource.BLOCKS, 1f, 0.8f);
        // Spreads 50 particles over the cloud footprint, with at least 0.3 on each horizontal
        // axis.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, source),
                p.x, p.y + 0.2, p.z, 50,
                Math.max(0.3, (bounds[3] - bounds[0]) * 0.3), 0.15,
                Math.max(0.3, (bounds[5] - bounds[2]) * 0.3), 0.1);
        discard();
    }

    // --- persistence (raw particle state as float bits) -----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.store("Source", BlockState.CODEC, source());
        output.putInt("OX", ox);
        output.putInt("OY", oy);
        output.putInt("OZ", oz);
        output.putBoolean("Sleeping", sleeping);
        // Without a solver, only the header fields are saved and no particle arrays are written.
        if (solver == null) return;
        MpmSolver s = solver;
        // Raw float bits store positions exactly; B holds six values per particle and R holds
        // three.
        output.putIntArray("X", bits(s.x, s.n * 3));
        output.putIntArray("B", bits(s.B, s.n * 6));
        output.putIntArray("R", bits(s.R, s.n * 3));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.read("Source", BlockState.CODEC).ifPresent(s -> entityData.set(SOURCE, Block.getId(s)));
        // Older saves without an origin fall back to the floored entity position.
        ox = input.getIntOr("OX", (int) Math.floor(getX()));
        oy = input.getIntOr("OY", (int) Math.floor(getY()));
        oz = input.getIntOr("OZ", (int) Math.floor(getZ()));
        sleeping = input.getBooleanOr("Sleeping", false);
        int[] x = input.getIntArray("X").orElse(new int[0]);
        int[] b = input.getIntArray("B").orElse(new int[0]);
        int[] r = input.getIntArray("R").orElse(new int[0]);
        // X sets the particle count; B and R values are applied only for particles their arrays
        // fully cover.
        int n = x.length / 3;
        // Must run after Source is read on the line above, so the rebuilt solver uses the loaded
        // material.
        solver = null; // rebuild the solver for the loaded material
        MpmSolver s = solver();
        s.ensureCapacity(n);
        for (int i = 0; i < n; i++) {
            s.addParticle(Float.intBitsToFloat(x[i * 3]), Float.intBitsToFloat(x[i * 3 + 1]),
                    Float.intBitsToFloat(x[i * 3 + 2]), 0, 0, 0);
            if (b.length >= (i + 1) * 6) for (int k = 0; k < 6; k++) s.B[i * 6 + k] = Float.intBitsToFloat(b[i * 6 + k]);
            if (r.length >= (i + 1) * 3) for (int k = 0; k < 3; k++) s.R[i * 3 + k] = Float.intBitsToFloat(r[i * 3 + k]);
        }
        // A loaded body needs a full snapshot sent to clients.
        fullSyncNeeded = true;
        if (n > 0) updateShape();
    }

    private static int[] bits(float[] a, int n) {
        int[] out = new int[n];
        // Raw bits keep NaN payloads intact, and intBitsToFloat on load restores each value
        // exactly.
        for (int i = 0; i < n; i++) out[i] = Float.floatToRawIntBits(a[i]);
        return out;
    }
}
