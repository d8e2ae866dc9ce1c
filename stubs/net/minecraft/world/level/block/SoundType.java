// Stand-in for the Minecraft host: the sounds of a block; each constant is its own sound set.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Holds only a break and a hit sound per type, both named from the type's string. It has no
 * volume, pitch, step, place or fall sound, all of which the game's SoundType carries.
 */
public final class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType NETHER_WOOD = new SoundType("nether_wood");
    public static final SoundType CHERRY_WOOD = new SoundType("cherry_wood");
    public static final SoundType BAMBOO_WOOD = new SoundType("bamboo_wood");
    public static final SoundType STEM = new SoundType("stem");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType SAND = new SoundType("sand");
    public static final SoundType SNOW = new SoundType("snow");
    public static final SoundType POWDER_SNOW = new SoundType("powder_snow");
    public static final SoundType MUD = new SoundType("mud");
    public static final SoundType PACKED_MUD = new SoundType("packed_mud");
    public static final SoundType MUDDY_MANGROVE_ROOTS = new SoundType("muddy_mangrove_roots");
    public static final SoundType SOUL_SAND = new SoundType("soul_sand");
    public static final SoundType SOUL_SOIL = new SoundType("soul_soil");
    public static final SoundType SLIME_BLOCK = new SoundType("slime_block");
    public static final SoundType HONEY_BLOCK = new SoundType("honey_block");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType MOSS = new SoundType("moss");
    public static final SoundType SPONGE = new SoundType("sponge");
    public static final SoundType WET_SPONGE = new SoundType("wet_sponge");
    public static final SoundType SCULK = new SoundType("sculk");
    public static final SoundType AMETHYST = new SoundType("amethyst_block");
    public static final SoundType DEEPSLATE = new SoundType("deepslate");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType IRON = new SoundType("iron");
    public static final SoundType COPPER = new SoundType("copper");
    public static final SoundType NETHERITE_BLOCK = new SoundType("netherite_block");
    public static final SoundType ANVIL = new SoundType("anvil");
    public static final SoundType HEAVY_CORE = new SoundType("heavy_core");
    public static final SoundType LODESTONE = new SoundType("lodestone");

    private final SoundEvent breakSound, hitSound;

    private SoundType(String name) {
        breakSound = SoundEvents.of("block." + name + ".break");
        hitSound = SoundEvents.of("block." + name + ".hit");
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getHitSound() {
        return hitSound;
    }
}
