// Stand-in for the Minecraft host: anything that stands for an item.
package net.minecraft.world.item;

public interface ItemLike {
    Item asItem();
}
