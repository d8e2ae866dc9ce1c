package garvetia;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

import garvetia.sim.MpmSolver;

/**
 * The press's state. The server side runs the whole crush; the client side
 * only animates the piston from synced state.
 */
public class PressBlockEntity extends BlockEntity {

    /**
     * The normal order is IDLE, DOWN, HOLD, UP, IDLE. DOWN jumps to HOLD on a refusal or when the
     * press gives up, and to IDLE when the press breaks.
     */
    public enum Phase { IDLE, DOWN, HOLD, UP }

    /** Plate thickness in blocks. */
    public static final float PLATE_T = 0.25f;
    public static final float PLATE_HALF = 1.0f;   // half width of the plate
    public static final float GAP = 0.25f;
    /** Maximum press stroke in blocks. */
    public static final float MAX_STROKE = 2.0f;

    /** Return speed (blocks per second). */
    static final float RETURN = 0.5f;
    /** Ticks the plate holds at the bottom before returning. */
    static final int HOLD_TICKS = 20;

    /** Stall ticks before the press gives up or breaks. */
    static final int STALL_TICKS = 40;

    /** Diagnostic trace switch — {@code -Dgarvetia.trace=true}. */
    static final boolean TRACE = Boolean.getBoolean("garvetia.trace");

    /** Plate speed before contact (blocks per second). */
    static final float APPROACH = 0.6f;

    // --- stroke state ---
    Phase phase = Phase.IDLE;
    /**
     * ext runs from 0 up to stroke, and the plate bottom sits at the press's y minus ext.
     */
    float ext;       // current plate extension below the press (blocks)
    float tons;      // current measured force (tonnes)
    float peakTons;  // highest force of the current stroke

    float stroke;    // target extension for this stroke (blocks)
    // --- server-only dynamics (not in NBT) ---
    @Nullable BlockPos target;
    /** Resolved material definition for the current target block. */
    @Nullable CrushMaterial targetMat;
    @Nullable BlockState targetState;
    boolean contact;   // the plate has touched the load
    boolean brittleLoad; // pressing a brittle block; force builds up in brittleTons
    boolean squeezed;  // a wet sponge body was squeezed during this stroke
    float brittleTons;   // force built up on the brittle block
    int stallTicks;      // ticks spent stalled at the force cap

    int holdTicks;
    int soundTicks;

    // UUID of the body being pressed
    @Nullable UUID body;
    /** Scales the measured impulse into force ({@link CrushMaterial#forceScale}). */
    float forceScale = 1f;
    /** Material of the currently pressed body ({@code null} = no body). */
    @Nullable CrushMaterial bodyMat;

    /**
     * This is the plate bottom at the start of the last tick. plateDy is how far the plate then
     * moved, negative when going down.
     */
    double plateBottom0;
    float plateDy;
    /** Mass of the bodies that touched the plate during the last tick. */
    double touchedMass;

    /** Vertical impulse reported by bodies against the plate during the last tick. */
    double impulseY;

    /** Last five force samples, for a median filter. */
    private final float[] recent = new float[5];
    private int recentAt;

    private static float median(float[] a) {
        float[] b = a.clone();
        Arrays.sort(b);
        // Sorting a copy keeps the ring buffer's order. With five samples the middle index 2 is
        // the median, so a single outlier tick never becomes the reading.
        return b[b.length / 2];
    }

    // --- client interpolation ---
    public float clientPrev, clientCur;
    public int clientArrival;
    /** Client-side press motor sound. */
    public Object clientSound;

    public PressBlockEntity(BlockPos pos, BlockState state) {
        super(GarvetiaMod.PRESS_BE, pos, state);
    }

    public Phase phase() { return phase; }
    public float ext() { return ext; }
    public float tons() { return tons; }
    public float peakTons() { return peakTons; }

    /** Plate box at the start of the last tick, stretched over the distance the plate moved. */
    public AABB plateBox() {
        // The plate is 2 × 2 blocks centred on the press and overhangs half a block on each side.
        // For example, a press at x 10 spans x 9.5 to 11.5.
        BlockPos p = getBlockPos();
        return new AABB(
            p.getX() + 0.5 - PLATE_HALF, plateBottom0, p.getZ() + 0.5 - PLATE_HALF,
            p.getX() + 0.5 + PLATE_HALF, plateBottom0 + PLATE_T, p.getZ() + 0.5 + PLATE_HALF
        ).expandTowards(0, plateDy, 0);
    }

    /** Called by bodies touching the plate: accumulates impulse and touched mass for the next tick. */
    void report(double impulseY, double touched) {
        // Both sums build up until the next server tick reads and clears them.
        this.impulseY += impulseY;
        this.touchedMass += touched;
    }

    // --- commands ---

    /** Starts a stroke: finds the target block and the floor below the press,
     *  and the body lying under the plate, if any. */
    public void activate(ServerLevel level, @Nullable Player player) {
        // A running stroke cannot be restarted, so calls during a stroke do nothing.
        if (phase != Phase.IDLE) return;
        if (!GarvetiaConfig.enabled) {
            if (player != null) player.sendOverlayMessage(Component.translatable("garvetia.disabled"));
            return;
        }
        BlockPos mine = getBlockPos();
        // Results from the last stroke are cleared before the search fills them again.
        target = null;
        targetMat = null;
        targetState = null;
        body = null;
        bodyMat = null;
        what = null;
        forceScale = 1f;

        // Look up to 3 blocks down: the first non-air block within 2 blocks is the target,
        // the next full block below is the floor.
        BlockPos floor = null;
        // Only depths 1 and 2 can give the target, and depth 3 is checked only as a floor. The
        // first non-air block within two is always taken as the target, so the floor is never at
        // depth 1.
        for (int d = 1; d <= 3; d++) {
            BlockPos under = mine.below(d);
            BlockState st = level.getBlockState(under);
            if (st.isAir()) continue;
            if (target == null && d <= 2) {
                target = under;
                targetState = st;
                targetMat = CrushMaterial.of(st, level, under);
                what = st.getBlock().getName();
            } else if (st.isCollisionShapeFullBlock(level, under)) {
                floor = under;
                break;
            }
            // Non-full blocks below the target are passed over.
        }

        // The stroke ends one plate thickness above the floor, or at the maximum stroke without one.
        float contactExt = floor != null ? floor.getY() + 1 : mine.getY() - MAX_STROKE - PLATE_T;
        // Example: a press at y 64 with its floor block at y 61 gives contactExt 62 and a stroke
        // of 64 - 62 - 0.25 = 1.75. Without a floor, contactExt is 61.75 and the stroke is exactly
        // MAX_STROKE. The clamp keeps every stroke between 0.10 and 2.0.
        stroke = Math.clamp(mine.getY() - contactExt - PLATE_T, 0.10f, MAX_STROKE);

        // A body under the plate sets the material and force scale.
        CrushBody body = bodyUnder(level);
        if (body != null) {
            this.body = body.getUUID();
            bodyMat = body.material();
            forceScale = bodyMat.forceScale;
            what = body.sourceName();
        }

        phase = Phase.DOWN;
        brittleLoad = false;
        contact = false;
        brittleTons = 0;
        soundTicks = 0;
        holdTicks = 0;
        stallTicks = 0;
        peakTons = 0;
        tons = 0;
        // Without this reset, samples from the last stroke would feed the first medians of the new
        // one.
        Arrays.fill(recent, 0f);
        recentAt = 0;
        // The sweep starts at the current extension with no movement yet.
        plateBottom0 = mine.getY() - ext;
        plateDy = 0;
        touchedMass = 0;
        impulseY = 0;

        level.playSound(null, mine, GarvetiaMod.MOTOR_START, SoundSource.BLOCKS, 1f, 1f);
        // Register with the crush physics.
        CrushWorld.register(level, this);
        sync(level);
    }

    /**
     * The search covers the full 2.25-block reach below the press, and on equal heights the first
     * body found is kept.
     */
    private @Nullable CrushBody bodyUnder(ServerLevel level) {
        BlockPos mine = getBlockPos();
        // Plate-sized box down to the maximum stroke; the highest body wins.
        AABB box = new AABB(mine.getX() + 0.5 - PLATE_HALF, mine.getY() - MAX_STROKE - PLATE_T,
            mine.getZ() + 0.5 - PLATE_HALF, mine.getX() + 0.5 + PLATE_HALF,
            mine.getY(), mine.getZ() + 0.5 + PLATE_HALF);
        CrushBody best = null;
        for (CrushBody b : level.getEntitiesOfClass(CrushBody.class, box)) {
            if (best == null || b.fullBounds().maxY > best.fullBounds().maxY) best = b;
        }
        return best;
    }

    // --- loop ---

    public static void serverTick(Level level, BlockPos pos, BlockState state, PressBlockEntity be) {
        // The client side does nothing here.
        if (level instanceof ServerLevel sl) be.tickServer(sl);
    }

    void tickServer(ServerLevel level) {
        if (phase == Phase.IDLE) {
            CrushWorld.unregister(level, this);
            return;
        }
        // The press registers on every running tick, so a press loaded mid-stroke, which resumes
        // as UP, rejoins the crush physics.
        CrushWorld.register(level, this);
        BlockPos mine = getBlockPos();
        // 1) Force measurement from the impulse the bodies reported during the last tick.
        double rawN = -impulseY / MpmSolver.TICK;       // N
        // Whether any body touched the plate.
        boolean touched = touchedMass > 1e-6;
        // report() accumulates between ticks, so both sums are cleared right after reading. The
        // next tick then measures only new reports.
        touchedMass = 0;
        impulseY = 0;
        // rawN divides the impulse summed over one tick by 0.05 s and flips its sign, so a body
        // pushing up on the plate reads as positive force. For example, -250 N·s reported gives
        // 5000 N. Negative results are clamped to zero.
        double newton = Math.max(0.0, rawN * forceScale);
        // One tonne-force is 9806.65 N, so 98 066.5 N reads as 10 t.
        float instant = (float) (newton / (CrushMaterial.G * 1000.0));    // newtons per tonne-force
        // Median of the last five samples damps single-tick spikes; a brittle load uses its built-up force.
        recent[recentAt++ % recent.length] = instant;
        float median = brittleLoad ? brittleTons : median(recent);
        // A brittle load is followed directly, anything else is smoothed.
        tons += (median - tons) * (brittleLoad ? 1f : 0.35f);
        // Without contact outside the down stroke the reading decays.
        if (phase != Phase.DOWN && !touched) tons *= 0.80f;
        // While stalled on the way down, the force is held at the cap.
        if (stallTicks > 0 && phase == Phase.DOWN) tons = GarvetiaConfig.maxTons;
        peakTons = Math.max(peakTons, tons);

        // 2) Movement and interaction.
        float oldExt = ext;
        float ext = this.ext;       // new extension
        switch (phase) {
            case DOWN -> ext = down(level, touched);
            case HOLD -> {
                // HOLD_TICKS of 20 keeps the plate at the bottom for one second.
                if (++holdTicks >= HOLD_TICKS) {
                    phase = Phase.UP;
                    level.playSound(null, mine, GarvetiaMod.HISS, SoundSource.BLOCKS, 0.9f, 0.95f + level.getRandom().nextFloat() * 0.1f);
                }
            }
            case UP -> {
                // 0.5 blocks per second is 0.025 per tick, so a full 2-block stroke returns in 80
                // ticks.
                ext = Math.max(0, ext - RETURN * MpmSolver.TICK);
                if (ext <= 0) {
                    phase = Phase.IDLE;
                    level.playSound(null, mine, GarvetiaMod.CLUNK, SoundSource.BLOCKS, 0.6f, 0.9f);
                    finished(level);
                }
            }
            default -> {}
        }
        // 3) Commit the movement.
        if (isRemoved()) return;   // the press may have broken this tick
        // plateBox sweeps from the old bottom by plateDy. For example, moving from 1.00 to 1.03
        // blocks gives plateDy -0.03 and stretches the box downward.
        this.plateBottom0 = mine.getY() - oldExt;
        this.plateDy = -(ext - oldExt);
        this.ext = ext;
        if (TRACE) {
            GarvetiaMod.LOG.info(String.format(Locale.ROOT,
                "[Garvetia] trace %s %s ext=%.3f rawN=%.1f now=%.0f t tons=%.0f t touch=%s contact=%s",
                getBlockPos().toShortString(), phase, ext, rawN, median, tons, touched, contact));
        }
        gauge(level);
        setChanged();
        sync(level);
        if (phase == Phase.IDLE) CrushWorld.unregister(level, this);
    }

    /** Down stroke for one tick. Returns the new extension. */
    private float down(ServerLevel level, boolean touched) {
        BlockPos mine = getBlockPos();
        // Approach speed until contact, then crush speed.
        float speed = (contact || touched) ? GarvetiaConfig.crushSpeed : APPROACH;
        // The plate moves speed × 0.05 s per tick, which is 0.03 blocks at approach speed, and
        // never passes the stroke.
        float ext = Math.min(stroke, this.ext + speed * MpmSolver.TICK);
        // contact stays set until a shatter or the end of the stroke, so crush speed continues
        // even on ticks without touch.
        if (touched && !contact) contact = true;

        // A. Brittle load: the plate stands still while the force builds up
        // until the block shatters or the press stalls.
        if (brittleLoad) {
            CrushMaterial mat = targetMat;
            // Build-up per tick: a 40th of the strength, between 200 t and a 30th of the cap; below a
            // 6 000 t cap the 30th of the cap wins.
            float rate = Math.min(Math.max(mat.strengthTons() / 40f, 200f), GarvetiaConfig.maxTons / 30f);
            brittleTons = Math.min(brittleTons + rate, GarvetiaConfig.maxTons);

            // A hit sound plays every 8 ticks, and every second one adds a strain that grows
            // louder and lower as the force nears the cap. Half the cap, for example, gives volume
            // 0.7 and pitch 0.975.
            if (++soundTicks % 8 == 0) {
                level.playSound(null, target, targetState.getSoundType().getHitSound(), SoundSource.BLOCKS, 0.8f, 0.5f);
                float f = Math.min(1f, brittleTons / GarvetiaConfig.maxTons);
                if (soundTicks % 16 == 0) {
                    level.playSound(null, getBlockPos(), GarvetiaMod.STRAIN, SoundSource.BLOCKS, 0.4f + 0.6f * f, 1.1f - 0.25f * f);
                }
            }
            // The shatter check runs before the stall check, so a block whose strength is at or
            // below the cap always shatters instead of stalling the press.
            if (brittleTons >= mat.strengthTons()) {
                shatter(level);
                brittleLoad = false;
                contact = false;
                // Keep the shatter force on the gauge, and in the stroke's peak.
                tons = brittleTons;
                peakTons = Math.max(peakTons, tons);
            } else if (brittleTons >= GarvetiaConfig.maxTons && stall(level, mat.breaksPress)) return this.ext;
            // The plate stays at its previous extension while the force builds.
            return this.ext;
        }

        // B. Reaching the top of the target block.
        if (target != null) {
            float top = target.getY() + 1;
            // Once the plate bottom reaches the top of the target, the extension is clamped so the
            // plate rests on it. Only a brittle target stays set after meet, and from then on
            // branch A handles it.
            if (mine.getY() - ext <= top) {
                ext = mine.getY() - top;
                meet(level);
            }
        }

        // C. Force cap reached: the press stalls.
        if (tons >= GarvetiaConfig.maxTons || stallTicks > 0) {
            ext = this.ext;
            if (stall(level, bodyMat != null && bodyMat.breaksPress)) return ext;
        }

        // D. Sounds of the pressed body.
        if (contact && ++soundTicks % 14 == 0) crunch(level);

        // E. Full stroke reached: hold.
        if (ext >= stroke - 1e-4f && phase == Phase.DOWN) {
            phase = Phase.HOLD;
            holdTicks = 0;
        }
        return ext;
    }

    /** Counts stall ticks. After {@link #STALL_TICKS} the press breaks if the load breaks presses
     *  and that is enabled, otherwise it gives up and holds. Returns true once the stroke is over. */
    private boolean stall(ServerLevel level, boolean destructive) {
        stallTicks++;
        // The relief sound plays at stall ticks 1 and 31 and the strain at 6, 18 and 30. The press
        // decides at tick 40.
        if (stallTicks % 30 == 1) {
            level.playSound(null, getBlockPos(), GarvetiaMod.RELIEF, SoundSource.BLOCKS, 1f, 1f);
        }
        if (stallTicks % 12 == 6) {
            level.playSound(null, getBlockPos(), GarvetiaMod.STRAIN, SoundSource.BLOCKS, 1f, 0.8f + level.getRandom().nextFloat() * 0.1f);
        }
        if (stallTicks < STALL_TICKS) return false;
        if (destructive && GarvetiaConfig.pressBreaks) {
            breakPress(level);
            return true;
        }
        // Give up: hold, then return; the reading no longer follows the built-up brittle force.
        phase = Phase.HOLD;
        holdTicks = 0;
        brittleLoad = false;
        say(level, Component.translatable("garvetia.gave_up", tonsText(tons)));
        return true;
    }

    /** The plate reaches the target block; its material decides what happens. */
    private void meet(ServerLevel level) {
        BlockPos pos = target;
        BlockState state = level.getBlockState(pos);
        // The block may have changed since the stroke started.
        if (state != targetState) {
            targetState = state;
            targetMat = CrushMaterial.of(state, level, pos);
            what = state.getBlock().getName();
        }
        CrushMaterial mat = targetMat;
        switch (mat.kind) {
            // Deformable: the block becomes a body that the plate presses.
            case PLASTIC, FOAM, GEL -> {
                CrushBody body = CrushBody.fromBlock(level, pos, state, mat);
                if (body != null) {
                    this.body = body.getUUID();
                    bodyMat = mat;
                    forceScale = mat.forceScale;
                }
                // Clearing target keeps branch B from meeting this block again, and from here the
                // body carries the load.
                target = null;
                contact = true;
                level.playSound(null, pos, state.getSoundType().getHitSound(), SoundSource.BLOCKS, 1f, 0.6f);
                level.playSound(null, pos, GarvetiaMod.CLUNK, SoundSource.BLOCKS, 0.7f, 1.1f);
            }
            // Brittle: the force builds up until the block shatters.
            case BRITTLE -> {
                brittleLoad = true;
                brittleTons = 0;
                contact = true;
            }
            // TNT: primed with a short fuse.
            case TNT -> {
                level.removeBlock(pos, false);
                PrimedTnt tnt = new PrimedTnt(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, null);
                tnt.setFuse(3);
                level.addFreshEntity(tnt);
                level.playSound(null, pos, SoundEvents.TNT_PRIMED, SoundSource.BLOCKS, 1f, 1f);
                target = null;
            }
            // Refused: the press stops and holds.
            case REFUSED -> {
                target = null;
                phase = Phase.HOLD;
                holdTicks = 0;
                say(level, Component.translatable("garvetia.refused", state.getBlock().getName()));
            }
        }
    }

    /** Breaks the brittle target into shards and drops, with sound and particles. */
    private void shatter(ServerLevel level) {
        BlockPos pos = target;
        BlockState state = level.getBlockState(pos);
        target = null;
        // A target that is already gone is only cleared, and no shards, drops or message follow.
        if (state.isAir()) return;
        CrushMaterial mat = targetMat;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Stronger materials burst harder.
        float power = 1f + Math.min(3f, mat.strengthTons() / 20000f);
        ShardBurst.spawn(level, pos, state, mat.shards, power);
        // Drops for the original block.
        for (ItemStack stack : CrushMaterial.drops(state, mat)) {
            Block.popResource(level, pos, stack);
        }
        double bx = pos.getX() + 0.5, by = pos.getY() + 0.5, bz = pos.getZ() + 0.5;
        level.playSound(null, bx, by, bz, state.getSoundType().getBreakSound(), SoundSource.BLOCKS, 2.0f, 0.6f);
        if (mat.strengthTons() > 5000) {
            level.playSound(null, bx, by, bz, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 0.6f, 1.6f);
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
            bx, by - 0.3, bz, 70, 0.5, 0.2, 0.5, 0.25);
        say(level, Component.translatable("garvetia.burst", state.getBlock().getName(), tonsText(brittleTons)));
    }

    /** The press breaks under a load it cannot crush: it bursts and drops iron. */
    private void breakPress(ServerLevel level) {
        BlockPos pos = getBlockPos();
        BlockState state = getBlockState();
        float tons = this.tons;
        // The phase and registration are cleared before the block is removed, and tickServer then
        // stops at its isRemoved check.
        phase = Phase.IDLE;
        CrushWorld.unregister(level, this);
        say(level, Component.translatable("garvetia.broke", tonsText(tons)));
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        ShardBurst.spawn(level, pos, state, 16, 3.5f);
        level.explode(null, pos.getX() + 0.5, pos.getY() + 0.2, pos.getZ() + 0.5,
            2.0f, Level.ExplosionInteraction.NONE);  // does not destroy blocks
        level.playSound(null, pos, GarvetiaMod.SNAP, SoundSource.BLOCKS, 2.0f, 1.0f);
        Block.popResource(level, pos, new ItemStack(Items.IRON_INGOT, 4));
    }

    /** Sounds and effects of the load on the pressed body. */
    private void crunch(ServerLevel level) {
        BlockPos bedLevel = getBlockPos().below(2);
        CrushMaterial mat = bodyMat;
        if (mat == null) return;
        switch (mat.kind) {
            // Strain sound rising with the force.
            case PLASTIC -> {
                float f = Math.min(1f, tons / GarvetiaConfig.maxTons);
                level.playSound(null, bedLevel, GarvetiaMod.STRAIN, SoundSource.BLOCKS,
                    0.5f + 0.5f * f, 1.05f - 0.2f * f + level.getRandom().nextFloat() * 0.1f);
            }
            case FOAM -> {
                level.playSound(null, bedLevel, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 0.8f, 0.6f);
                // A squeezed wet sponge squirts water.
                if (body != null && level.getEntity(body) instanceof CrushBody b && b.source().is(Blocks.WET_SPONGE)) {
                    AABB fb = b.fullBounds();
                    level.sendParticles(ParticleTypes.SPLASH,
                        fb.getCenter().x, fb.minY + 0.1, fb.getCenter().z,
                        40, fb.getXsize() * 0.4, 0.05, fb.getZsize() * 0.4, 0.4);
                    level.sendParticles(ParticleTypes.FALLING_WATER,
                        fb.getCenter().x, fb.maxY, fb.getCenter().z,
                        20, fb.getXsize() * 0.45, 0.05, fb.getZsize() * 0.45, 0.0);
                    level.playSound(null, bedLevel, SoundEvents.GENERIC_SPLASH, SoundSource.BLOCKS, 0.6f, 1.2f);
                    squeezed = true;
                }
            }
            case GEL -> level.playSound(null, bedLevel, SoundEvents.SLIME_SQUISH, SoundSource.BLOCKS, 0.8f, 0.6f);
            default -> {}
        }
    }

    /** End of the stroke: a squeezed wet sponge turns dry, the peak is reported and the state reset. */
    private void finished(ServerLevel level) {
        // Only crunch sets squeezed, and only for a wet sponge, so other pressed bodies keep their
        // source.
        if (squeezed && body != null && level.getEntity(body) instanceof CrushBody b
            && b.source().is(Blocks.WET_SPONGE)) {
            b.setSource(Blocks.SPONGE.defaultBlockState());
        }
        squeezed = false;
        if (peakTons > 1f) say(level, Component.translatable("garvetia.peak", tonsText(peakTons)));
        target = null;
        body = null;
        brittleLoad = false;
        contact = false;
        // peakTons is kept until the next activate resets it.
        tons = 0;
    }

    // --- Pressure reading ---

    /** One decimal below 10, otherwise whole tonnes with no-break spaces between thousands. */
    public static String tonsText(float v) {
        // Example: 4.0 prints "4.0", and 1234567.4 prints "1 234 567" with no-break spaces that
        // keep the number on one line.
        if (v < 10f) return String.format(Locale.ROOT, "%.1f", v);
        return String.format(Locale.ROOT, "%,d", Math.round(v)).replace(',', '\u00A0');
    }

    @Nullable Component what;    // what the press acts on (target block or body source name)
    int gaugeTicks;

    /** Force gauge on the action bar of players within 20 blocks, every second tick. */
    private void gauge(ServerLevel level) {
        // gaugeTicks advances only while the gauge is shown, so the reading refreshes on every
        // second running tick.
        if (!GarvetiaConfig.gauge || phase == Phase.IDLE || ++gaugeTicks % 2 != 0) return;
        Component what = this.what != null ? this.what : Component.translatable("garvetia.nothing");
        Component line = Component.translatable("garvetia.gauge", tonsText(tons), what);
        for (ServerPlayer p : level.players()) {
            if (p.blockPosition().closerThan(getBlockPos(), 20)) p.sendOverlayMessage(line);
        }
    }

    /** Action bar message to players within 20 blocks; also logged. */
    private void say(ServerLevel level, Component text) {
        for (ServerPlayer p : level.players()) {
            if (p.blockPosition().closerThan(getBlockPos(), 20)) p.sendOverlayMessage(text);
        }
        GarvetiaMod.LOG.info("[Garvetia] {} at {}", text.getString(), getBlockPos().toShortString());
    }

    // --- Sync ---

    private void sync(ServerLevel level) {
        // UPDATE_CLIENTS notifies clients, and the block entity data goes out through getUpdatePacket.
        level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        // The update tag carries the same fields as the saved data: phase, extension, force and
        // stroke.
        return saveCustomOnly(reg);
    }

    @Override
    protected void saveAdditional(ValueOutput o) {
        super.saveAdditional(o);
        o.putString("Phase", phase.name());
        o.putFloat("Ext", ext);
        o.putFloat("Tons", tons);
        o.putFloat("Stroke", stroke);
    }

    @Override
    protected void loadAdditional(ValueInput i) {
        super.loadAdditional(i);
        Phase newPhase;
        // An unknown phase name loads as IDLE instead of failing.
        try {
            newPhase = Phase.valueOf(i.getStringOr("Phase", "IDLE"));
        } catch (IllegalArgumentException e) {
            newPhase = Phase.IDLE;
        }
        float newExt = i.getFloatOr("Ext", 0f);
        tons = i.getFloatOr("Tons", 0f);
        stroke = i.getFloatOr("Stroke", 0f);

        // The client moves the last synced extension into clientPrev and stamps the arrival tick,
        // so the piston is drawn between the two packets.
        if (level != null && level.isClientSide()) {
            clientPrev = clientCur;
            clientCur = newExt;
            clientArrival = GarvetiaMod.clientTicks;
        } else if (level == null) {
            // First load: no interpolation from a previous position.
            clientCur = newExt;
            clientPrev = newExt;
        }
        this.ext = newExt;
        // The client takes the synced phase; on the server an interrupted stroke resumes as a return stroke.
        this.phase = level != null && level.isClientSide()
            ? newPhase : newPhase == Phase.IDLE ? Phase.IDLE : Phase.UP;
        if (level != null && level.isClientSide() && this.phase != Phase.IDLE) {
            GarvetiaMod.CLIENT_HOOKS.pressRunning(this);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // A press removed mid-stroke leaves the crush physics.
        if (level instanceof ServerLevel sl) CrushWorld.unregister(sl, this);
    }
}
