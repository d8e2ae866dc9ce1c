// Stand-in for the Minecraft host: the vanilla blocks that the mod and the example name, each with the
// settings the mod reads (destroy speed, sound, tags, shape, light); each gets its block item.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Block tags are fixed here through the properties, so a tag holds only the blocks marked in this
 * file. The game loads tags from data packs. No block here asks for the correct tool for drops,
 * though in the game stone, obsidian and the metal blocks need the right tool to drop anything.
 */
public final class Blocks {
    public static final Block AIR = register("air", p().strength(0).shape(VoxelShape.EMPTY).noOcclusion(), false);
    public static final Block STONE = register("stone", p().strength(1.5f, 6f));
    public static final Block COBBLESTONE = register("cobblestone", p().strength(2f, 6f));
    public static final Block DEEPSLATE = register("deepslate", p().strength(3f, 6f).sound(SoundType.DEEPSLATE));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", p().strength(3.5f, 6f).sound(SoundType.DEEPSLATE));
    public static final Block REINFORCED_DEEPSLATE = register("reinforced_deepslate", p().strength(55f, 1200f).sound(SoundType.DEEPSLATE));
    public static final Block BEDROCK = register("bedrock", p().strength(-1f, 3600000f));
    public static final Block OBSIDIAN = register("obsidian", p().strength(50f, 1200f));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", p().strength(50f, 1200f).lightLevel(10));
    public static final Block DIRT = register("dirt", p().strength(0.5f).sound(SoundType.GRAVEL).tags(BlockTags.DIRT));
    public static final Block FARMLAND = register("farmland", p().strength(0.6f).sound(SoundType.GRAVEL).shape(VoxelShape.box(0, 0, 0, 16, 15, 16)));
    public static final Block DIRT_PATH = register("dirt_path", p().strength(0.65f).sound(SoundType.GRASS).shape(VoxelShape.box(0, 0, 0, 16, 15, 16)));
    public static final Block CLAY = register("clay", p().strength(0.6f).sound(SoundType.GRAVEL));
    public static final Block MUD = register("mud", p().strength(0.5f).sound(SoundType.MUD).collision(VoxelShape.box(0, 0, 0, 16, 14, 16)).tags(BlockTags.DIRT));
    public static final Block PACKED_MUD = register("packed_mud", p().strength(1f, 3f).sound(SoundType.PACKED_MUD));
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", p().strength(0.7f).sound(SoundType.MUDDY_MANGROVE_ROOTS));
    public static final Block SAND = register("sand", p().strength(0.5f).sound(SoundType.SAND).tags(BlockTags.SAND));
    public static final Block GRAVEL = register("gravel", p().strength(0.6f).sound(SoundType.GRAVEL));
    public static final Block SUSPICIOUS_GRAVEL = register("suspicious_gravel", p().strength(0.25f).sound(SoundType.GRAVEL));
    public static final Block WHITE_CONCRETE_POWDER = register("white_concrete_powder", ConcretePowderBlock::new, p().strength(0.5f).sound(SoundType.SAND));
    public static final Block SOUL_SAND = register("soul_sand", p().strength(0.5f).sound(SoundType.SOUL_SAND).collision(VoxelShape.box(0, 0, 0, 16, 14, 16)));
    public static final Block SOUL_SOIL = register("soul_soil", p().strength(0.5f).sound(SoundType.SOUL_SOIL));
    public static final Block SNOW_BLOCK = register("snow_block", p().strength(0.2f).sound(SoundType.SNOW));
    public static final Block POWDER_SNOW = register("powder_snow", p().strength(0.25f).sound(SoundType.POWDER_SNOW).collision(VoxelShape.EMPTY).noOcclusion());
    /**
     * Slime and honey are plain blocks here, with no bouncing, sticking or slowing as the game's
     * slime and honey blocks have.
     */
    public static final Block SLIME_BLOCK = register("slime_block", p().strength(0f).sound(SoundType.SLIME_BLOCK).noOcclusion());
    public static final Block HONEY_BLOCK = register("honey_block", p().strength(0f).sound(SoundType.HONEY_BLOCK).noOcclusion().collision(VoxelShape.box(1, 0, 1, 15, 15, 15)));
    public static final Block WHITE_WOOL = register("white_wool", p().strength(0.8f).sound(SoundType.WOOL).tags(BlockTags.WOOL));
    public static final Block SPONGE = register("sponge", p().strength(0.6f).sound(SoundType.SPONGE));
    public static final Block WET_SPONGE = register("wet_sponge", p().strength(0.6f).sound(SoundType.WET_SPONGE));
    public static final Block HAY_BLOCK = register("hay_block", p().strength(0.5f).sound(SoundType.GRASS));
    public static final Block MOSS_BLOCK = register("moss_block", p().strength(0.1f).sound(SoundType.MOSS));
    public static final Block PALE_MOSS_BLOCK = register("pale_moss_block", p().strength(0.1f).sound(SoundType.MOSS));
    public static final Block TARGET = register("target", p().strength(0.5f).sound(SoundType.GRASS));
    public static final Block DRIED_KELP_BLOCK = register("dried_kelp_block", p().strength(0.5f, 2.5f).sound(SoundType.GRASS));
    public static final Block MUSHROOM_STEM = register("mushroom_stem", p().strength(0.2f).sound(SoundType.WOOD));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", p().strength(0.2f).sound(SoundType.WOOD));
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", p().strength(0.2f).sound(SoundType.WOOD));
    public static final Block SCULK = register("sculk", p().strength(0.2f).sound(SoundType.SCULK));
    public static final Block OAK_PLANKS = register("oak_planks", p().strength(2f, 3f).sound(SoundType.WOOD));
    public static final Block DIAMOND_BLOCK = register("diamond_block", p().strength(5f, 6f).sound(SoundType.METAL));
    public static final Block EMERALD_BLOCK = register("emerald_block", p().strength(5f, 6f).sound(SoundType.METAL));
    public static final Block LAPIS_BLOCK = register("lapis_block", p().strength(3f));
    public static final Block REDSTONE_BLOCK = register("redstone_block", p().strength(5f, 6f).sound(SoundType.METAL));
    public static final Block COAL_BLOCK = register("coal_block", p().strength(5f, 6f));
    public static final Block QUARTZ_BLOCK = register("quartz_block", p().strength(0.8f));
    /**
     * Ice has no friction setting or melting here, unlike the game, where it is slippery and melts
     * near bright light.
     */
    public static final Block ICE = register("ice", p().strength(0.5f).sound(SoundType.GLASS).noOcclusion());
    public static final Block PACKED_ICE = register("packed_ice", p().strength(0.5f).sound(SoundType.GLASS));
    public static final Block BLUE_ICE = register("blue_ice", p().strength(2.8f).sound(SoundType.GLASS));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", p().strength(1.5f).sound(SoundType.AMETHYST));
    public static final Block BUDDING_AMETHYST = register("budding_amethyst", p().strength(1.5f).sound(SoundType.AMETHYST));
    public static final Block GLOWSTONE = register("glowstone", p().strength(0.3f).sound(SoundType.GLASS).lightLevel(15));
    public static final Block SEA_LANTERN = register("sea_lantern", p().strength(0.3f).sound(SoundType.GLASS).lightLevel(15));
    public static final Block GLASS = register("glass", p().strength(0.3f).sound(SoundType.GLASS).noOcclusion());
    public static final Block IRON_BLOCK = register("iron_block", p().strength(5f, 6f).sound(SoundType.IRON));
    public static final Block GOLD_BLOCK = register("gold_block", p().strength(3f, 6f).sound(SoundType.METAL));
    public static final Block COPPER_BLOCK = register("copper_block", p().strength(3f, 6f).sound(SoundType.COPPER).tags(BlockTags.COPPER));
    public static final Block NETHERITE_BLOCK = register("netherite_block", p().strength(50f, 1200f).sound(SoundType.NETHERITE_BLOCK));
    /**
     * TNT is a plain block here and cannot be primed by fire or redstone as the game's TntBlock
     * can.
     */
    public static final Block TNT = register("tnt", p().strength(0f).sound(SoundType.GRASS));
    public static final Block MOVING_PISTON = register("moving_piston", p().strength(-1f).shape(VoxelShape.EMPTY).noOcclusion(), false);

    private Blocks() {}

    /** Loading this class registers every block; called once the registries exist. */
    public static void bootstrap() {
    }

    private static Properties p() {
        return Properties.of();
    }

    private static Block register(String name, Properties properties) {
        return register(name, Block::new, properties, true);
    }

    private static Block register(String name, Properties properties, boolean withItem) {
        return register(name, Block::new, properties, withItem);
    }

    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        return register(name, factory, properties, true);
    }

    private static Block register(String name, Function<Properties, Block> factory, Properties properties, boolean withItem) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        Block block = Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
        if (withItem) {
            ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, key.identifier());
            Registry.register(BuiltInRegistries.ITEM, itemKey, new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        }
        return block;
    }
}
