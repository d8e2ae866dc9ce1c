// Stand-in for the Minecraft host: what an entity renderer extracted for one frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x, y, z;
}
