package garvetia;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ConcretePowderBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

import garvetia.sim.MpmMaterial;

/**
 * How a block is represented in the sim, derived from its
 * {@link BlockState}: a few blocks are
 * named directly, the rest are classified by tags, sound type and hardness.
 *
 * <ul>
 *   <li>{@link Kind#PLASTIC}, {@link Kind#FOAM}, {@link Kind#GEL} — simulated
 *       with an {@link MpmMaterial}.
 *   <li>{@link Kind#BRITTLE} — not simulated; holds until pressure exceeds
 *       {@link #strength}, then breaks into {@link #shards} pieces.
 *   <li>{@link Kind#TNT} — TNT.
 *   <li>{@link Kind#REFUSED} — air, block-entity blocks, fluids and non-full
 *       blocks; never part of a body.
 * </ul>
 */
public final class CrushMaterial {
    /**
     * Standard gravity in m/s²; strengthTons divides by G × 1000, so iron's 250,000,000 comes to
     * about 25,490 tons.
     */
    public static final float G = 9.80665f;

    public enum Kind { PLASTIC, FOAM, GEL, BRITTLE, TNT, REFUSED }

    public final Kind kind;
    /** Crush strength of the block. */
    public final float strength;
    /**
     * Passed in directly for plastic (only netherite sets it). For brittle it is set when the
     * strength in tons exceeds GarvetiaConfig.maxTons. Foam, gel, TNT and refused are always false.
     */
    public final boolean breaksPress;
    /**
     * Null for BRITTLE, TNT and REFUSED; simulated() tests exactly this.
     */
    public final MpmMaterial sim;

    public boolean simulated() { return sim != null; }
    /** {@link #strength} in metric tons-force. */
    public float strengthTons() { return strength / (G * 1000f); }
    /** Multiplier from sim stress to machine strength. */
    public final float forceScale;
    /** Number of shards a brittle block breaks into. */
    public final int shards;
    /**
     * True only for the honey gel.
     */
    public final boolean honey;

    /**
     * Private: instances come only from the factories below and the two shared constants.
     */
    private CrushMaterial(Kind kind, float strength, boolean breaksPress, MpmMaterial sim, float forceScale, int shards, boolean honey) {
        this.kind = kind;
        this.strength = strength;
        this.breaksPress = breaksPress;
        this.sim = sim;
        this.forceScale = forceScale;
        this.shards = shards;
        this.honey = honey;
    }

    /** Yield at which plastic bodies give way in the sim; machine strength = yield × {@link #forceScale}. */
    static final float PLASTIC_SIM_YIELD = 1_000f;

    /** Plastic: elastic until {@link #PLASTIC_SIM_YIELD}, then yields and keeps its deformed shape. */
    static MpmMaterial plasticSim() {
        MpmMaterial m = new MpmMaterial();
        m.density = 1100f;
        m.shear = 20000f;
        m.bulk = 60000f;
        m.yield = PLASTIC_SIM_YIELD;
        m.flowViscosity = 0f;
        m.damping = 100f;
        m.bulkDamping = 200f;
        m.friction = 0.5f;
        m.adhesion = 0f;            // holds on friction, not glue
        m.stickyAdhesion = 0f;
        m.gravity = 0.25f;
        return m;
    }

    /** Foam: soft, compressible and elastic; the yield is high enough that it never yields plastically. */
    static MpmMaterial foamSim() {
        MpmMaterial m = new MpmMaterial();
        m.density = 1000f;
        m.shear = 12000f;
        m.bulk = 26400f;
        m.yield = 1e9f;
        m.flowViscosity = 0f;
        m.damping = 80f;
        m.bulkDamping = 200f;
        m.friction = 0.8f;
        m.adhesion = 0f;
        m.stickyAdhesion = 0f;
        m.gravity = 1f;
        return m;
    }

    /** Gel (slime or honey): soft, nearly incompressible, flows above its yield and sticks to what it touches. */
    static MpmMaterial gelSim(boolean honey) {
        // Density and gravity are not set here, so they keep whatever a new MpmMaterial starts
        // with.
        MpmMaterial m = new MpmMaterial();
        // honey is stiffer, more viscous and more damped than slime
        m.shear = honey ? 8_000f : 6_000f;
        m.bulk = 150_000f;
        m.yield = honey ? 900f : 500f;
        m.flowViscosity = honey ? 6_000f : 1_500f;
        m.damping = honey ? 200f : 60f;
        m.bulkDamping = 400f;
        m.friction = 100f;
        m.adhesion = 3_000f;
        m.stickyAdhesion = 20_000f;
        return m;
    }

    static CrushMaterial plastic(float yieldPa, boolean breaksPress) {
        // Scales the fixed sim yield up to the block's strength; iron gives 250,000,000 / 1,000 =
        // 250,000.
        return new CrushMaterial(Kind.PLASTIC, yieldPa, breaksPress, plasticSim(), yieldPa / PLASTIC_SIM_YIELD, 0, false);
    }
    static CrushMaterial foam(float yieldPa) {
        MpmMaterial s = foamSim();
        // Scales by shear rather than yield, because the foam yield is never reached; wool gives
        // 60,000 / 12,000 = 5, hay 150,000 / 12,000 = 12.5.
        return new CrushMaterial(Kind.FOAM, yieldPa, false, s, yieldPa / s.shear, 0, false);
    }
    static CrushMaterial gel(boolean honey) {
        // Slime ends up at 500 × 4 = 2,000 and honey at 900 × 4 = 3,600.
        MpmMaterial s = gelSim(honey);
        // machine strength is four times the gel's sim yield
        return new CrushMaterial(Kind.GEL, s.yield * 4f, false, s, 4f, 0, honey);
    }

    static CrushMaterial brittle(float strength, int shards) {
        // Obsidian gives 1,000,000,000 / 9,806.65, about 101,970 tons, before the comparison with
        // maxTons.
        return new CrushMaterial(Kind.BRITTLE, strength, strength / (G * 1000f) > GarvetiaConfig.maxTons, null, 1f, shards, false);
    }

    /**
     * TNT and REFUSED are shared: zero strength, no sim, forceScale 1.
     */
    private static final CrushMaterial TNT = new CrushMaterial(Kind.TNT, 0f, false, null, 1f, 0, false);
    private static final CrushMaterial REFUSED = new CrushMaterial(Kind.REFUSED, 0f, false, null, 1f, 0, false);

    /**
     * Resolve from the actual state in the world: only full, fluid-free
     * blocks without a block entity can become part of a body.
     */
    public static CrushMaterial of(BlockState s, BlockGetter level, BlockPos pos) {
        // These checks need the world shape and block entity, so they run here before the
        // state-only rules.
        if (s.isAir() || s.hasBlockEntity() || !s.getFluidState().isEmpty()
                || !Block.isShapeFullBlock(s.getShape(level, pos))) {
            return REFUSED;   // air / block entities / fluids / non-full blocks
        }
        return of(s);
    }

    /** {@link #of(BlockState, BlockGetter, BlockPos)} without the shape and block-entity checks. */
    public static CrushMaterial of(BlockState s) {
        // Repeats the air check for callers that skip the positional overload.
        if (s.isAir()) return REFUSED;
        Block b = s.getBlock();
        // Read against an empty getter at the origin, so surrounding blocks cannot change the
        // result; a negative value means unbreakable.
        float destroySpeed = s.getDestroySpeed(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        // Runs before every override, so an unbreakable block is brittle even if a later rule
        // would match it.
        if (destroySpeed < 0f) return brittle(Float.MAX_VALUE, 12);  // unbreakable blocks

        // per-block overrides for blocks the general rules below don't fit
        if (b == Blocks.TNT) return TNT;
        // The metal overrides must come before the metal sound rule, which would give them all
        // 150,000,000.
        if (b == Blocks.GOLD_BLOCK) return plastic(40_000_000f, false);
        if (b == Blocks.IRON_BLOCK) return plastic(250_000_000f, false);
        if (b == Blocks.NETHERITE_BLOCK) return plastic(2_500_000_000f, true);
        // copper blocks: the tag, with description-id fallbacks
        if (s.is(BlockTags.COPPER) || b.getDescriptionId().contains("copper_block")
                || (b.getDescriptionId().endsWith("copper") && !b.getDescriptionId().contains("ore")))
            return plastic(70_000_000f, false);
        // earth
        if (b == Blocks.CLAY) return plastic(150_000f, false);
        // Checked before the dirt tag so these keep their own strength even if the tag also
        // contains them.
        if (b == Blocks.MUD || b == Blocks.PACKED_MUD || b == Blocks.MUDDY_MANGROVE_ROOTS)
            return plastic(400_000f, false);
        if (s.is(BlockTags.DIRT) || b == Blocks.FARMLAND || b == Blocks.DIRT_PATH)
            return plastic(800_000f, false);
        // sand-class grain
        if (s.is(BlockTags.SAND) || b == Blocks.GRAVEL || b == Blocks.SUSPICIOUS_GRAVEL
                || b instanceof ConcretePowderBlock || b == Blocks.SOUL_SAND
                || b == Blocks.SOUL_SOIL) return plastic(1_200_000f, false);
        // snow
        if (b == Blocks.SNOW_BLOCK) return plastic(300_000f, false);
        if (b == Blocks.POWDER_SNOW) return plastic(300_000f, false);
        if (b == Blocks.SLIME_BLOCK) return gel(false);
        if (b == Blocks.HONEY_BLOCK) return gel(true);
        // soft fibrous or plant mass: the foam class
        if (s.is(BlockTags.WOOL) || b == Blocks.SPONGE || b == Blocks.WET_SPONGE
                || b == Blocks.HAY_BLOCK || b == Blocks.MOSS_BLOCK || b == Blocks.PALE_MOSS_BLOCK
                || b == Blocks.TARGET || b == Blocks.DRIED_KELP_BLOCK || b == Blocks.MUSHROOM_STEM
                || b == Blocks.RED_MUSHROOM_BLOCK || b == Blocks.BROWN_MUSHROOM_BLOCK || b == Blocks.SCULK)
            return foam(b == Blocks.HAY_BLOCK || b == Blocks.DRIED_KELP_BLOCK ? 150_000f : 60_000f);
        // mineral blocks, ice and crystals break
        if (b == Blocks.DIAMOND_BLOCK) return brittle(400_000_000f, 22);
        // These come before the glass sound check, so ice, glowstone or sea lantern keep their
        // values here even if they use glass sound.
        if (b == Blocks.EMERALD_BLOCK) return brittle(300_000_000f, 22);
        if (b == Blocks.LAPIS_BLOCK || b == Blocks.REDSTONE_BLOCK) return brittle(60_000_000f, 20);
        if (b == Blocks.COAL_BLOCK) return brittle(25_000_000f, 26);
        if (b == Blocks.ICE || b == Blocks.PACKED_ICE) return brittle(5_000_000f, 28);
        if (b == Blocks.BLUE_ICE) return brittle(12_000_000f, 26);
        if (b == Blocks.AMETHYST_BLOCK || b == Blocks.BUDDING_AMETHYST) return brittle(30_000_000f, 24);
        if (b == Blocks.GLOWSTONE || b == Blocks.SEA_LANTERN) return brittle(4_000_000f, 26);
        if (b == Blocks.OBSIDIAN || b == Blocks.CRYING_OBSIDIAN) return brittle(1_000_000_000f, 14);
        if (b == Blocks.REINFORCED_DEEPSLATE) return brittle(5_000_000_000f, 12);
        SoundType snd = s.getSoundType();
        if (snd == SoundType.GLASS) return brittle(20_000_000f, 30);

        // general classification by sound type
        if (snd == SoundType.WOOD || snd == SoundType.NETHER_WOOD || snd == SoundType.CHERRY_WOOD
                || snd == SoundType.BAMBOO_WOOD || snd == SoundType.STEM)
            return brittle(40_000_000f, 18);
        // Catches wool-like sounds on blocks the foam tag and list above do not name.
        if (snd == SoundType.WOOL || snd == SoundType.MOSS
                || snd == SoundType.SPONGE || snd == SoundType.WET_SPONGE)
            return foam(60_000f);
        // Metal sounds not caught by the overrides get 150,000,000. Anything past this rule falls
        // back to 60,000,000 per unit of destroy speed, clamped to 3,000,000 to 5,000,000,000.
        // Hardness 1.5 gives 90,000,000 and hardness 0 gives 3,000,000.
        if (snd == SoundType.METAL || snd == SoundType.IRON || snd == SoundType.COPPER
                || snd == SoundType.NETHERITE_BLOCK || snd == SoundType.ANVIL
                || snd == SoundType.HEAVY_CORE || snd == SoundType.LODESTONE)
            return plastic(150_000_000f, false);
        // fallback: brittle, strength scaled by hardness
        return brittle(Math.clamp(60_000_000f * destroySpeed, 3_000_000f, 5_000_000_000f), 18);
    }

    /** Items a crushed block of this material leaves behind. */
    public static List<ItemStack> drops(BlockState s, CrushMaterial m) {
        Block b = s.getBlock();
        // The brittle branch matches on the block itself, so a brittle block not named below drops
        // gravel.
        if (m.kind == Kind.BRITTLE) {
            // mineral blocks drop their stored items
            if (b == Blocks.DIAMOND_BLOCK) return List.of(new ItemStack(Items.DIAMOND, 9));
            if (b == Blocks.EMERALD_BLOCK) return List.of(new ItemStack(Items.EMERALD, 9));
            if (b == Blocks.LAPIS_BLOCK) return List.of(new ItemStack(Items.LAPIS_LAZULI, 9));
            if (b == Blocks.REDSTONE_BLOCK) return List.of(new ItemStack(Items.REDSTONE, 9));
            if (b == Blocks.COAL_BLOCK) return List.of(new ItemStack(Items.COAL, 9));
            if (b == Blocks.AMETHYST_BLOCK) return List.of(new ItemStack(Items.AMETHYST_SHARD, 4));
            if (b == Blocks.GLOWSTONE) return List.of(new ItemStack(Items.GLOWSTONE_DUST, 4));
            if (b == Blocks.SEA_LANTERN) return List.of(new ItemStack(Items.PRISMARINE_CRYSTALS, 5));
            if (b == Blocks.QUARTZ_BLOCK) return List.of(new ItemStack(Items.QUARTZ, 4));
            // glass and ice leave nothing
            if (s.getSoundType() == SoundType.GLASS || b == Blocks.ICE
                    || b == Blocks.PACKED_ICE || b == Blocks.BLUE_ICE)
                return List.of();
            // wood breaks into sticks
            if (s.getSoundType() == SoundType.WOOD || s.getSoundType() == SoundType.NETHER_WOOD
                    || s.getSoundType() == SoundType.CHERRY_WOOD
                    || s.getSoundType() == SoundType.BAMBOO_WOOD || s.getSoundType() == SoundType.STEM)
                return List.of(new ItemStack(Items.STICK, 4));
            if (b == Blocks.STONE || b == Blocks.COBBLESTONE) return List.of(new ItemStack(Items.COBBLESTONE));
            if (b == Blocks.DEEPSLATE || b == Blocks.COBBLED_DEEPSLATE) return List.of(new ItemStack(Items.COBBLED_DEEPSLATE));
            // anything else brittle becomes gravel
            return List.of(new ItemStack(Items.GRAVEL));
        }
        // Outside the brittle branch a block drops itself, except that wet sponge drops a dry
        // sponge.
        if (b == Blocks.WET_SPONGE) return List.of(new ItemStack(Items.SPONGE));
        ItemStack pick = new ItemStack(b.asItem());
        // Blocks with no item give an empty stack and so drop nothing.
        return pick.isEmpty() ? List.of() : List.of(pick);
    }
}
