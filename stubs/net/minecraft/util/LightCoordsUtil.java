// Stand-in for the Minecraft host: packed light coordinates (block and sky light, 0..15 each).
package net.minecraft.util;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }
}
