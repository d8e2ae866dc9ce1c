// Stand-in for the Minecraft host: the fluid in a block (no block here holds one).
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {}

    public boolean isEmpty() {
        return this == EMPTY;
    }
}
