// Stand-in for the Minecraft host: the camera of a frame (renderers here do not read it).
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
