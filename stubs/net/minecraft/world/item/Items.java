// Stand-in for the Minecraft host: the vanilla items the mod names.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;

/**
 * Registers only a few vanilla items, each as a plain Item with default properties. The four block
 * items are read back from their blocks through asItem, not registered here as the game's Items
 * does.
 */
public final class Items {
    public static final Item AIR = register("air");
    public static final Item DIAMOND = register("diamond");
    public static final Item EMERALD = register("emerald");
    public static final Item LAPIS_LAZULI = register("lapis_lazuli");
    public static final Item REDSTONE = register("redstone");
    public static final Item COAL = register("coal");
    public static final Item AMETHYST_SHARD = register("amethyst_shard");
    public static final Item GLOWSTONE_DUST = register("glowstone_dust");
    public static final Item PRISMARINE_CRYSTALS = register("prismarine_crystals");
    public static final Item QUARTZ = register("quartz");
    public static final Item STICK = register("stick");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item COBBLESTONE = Blocks.COBBLESTONE.asItem();
    public static final Item COBBLED_DEEPSLATE = Blocks.COBBLED_DEEPSLATE.asItem();
    public static final Item GRAVEL = Blocks.GRAVEL.asItem();
    public static final Item SPONGE = Blocks.SPONGE.asItem();

    private Items() {}

    private static Item register(String name) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
    }
}
