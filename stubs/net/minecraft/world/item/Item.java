// Stand-in for the Minecraft host: an item type.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class Item implements ItemLike {
    protected final Properties properties;

    /**
     * No check that an id was set here, while Minecraft's item constructor throws without one.
     */
    public Item(Properties properties) {
        this.properties = properties;
    }

    @Override
    public Item asItem() {
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public static class Properties {
        ResourceKey<Item> id;
        boolean blockDescription;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        /** The item is named like its block. */
        public Properties useBlockDescriptionPrefix() {
            blockDescription = true;
            return this;
        }
    }
}
