// Stand-in for the Minecraft host: a creative inventory tab; Output receives its entries.
package net.minecraft.world.item;

public final class CreativeModeTab {
    private CreativeModeTab() {}

    public interface Output {
        void accept(ItemLike item);
    }
}
