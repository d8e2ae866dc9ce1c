// Stand-in for the Minecraft host: holds the block-breaking overlay type (never set by this host).
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    public static final class CrumblingOverlay {
    }
}
