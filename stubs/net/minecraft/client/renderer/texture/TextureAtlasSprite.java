// Stand-in for the Minecraft host: one sprite's rectangle of the atlas.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final float u0, v0;

    TextureAtlasSprite(int slot) {
        u0 = slot % 16 / 16f;
        v0 = slot / 16 / 16f;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u0 + 1 / 16f;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v0 + 1 / 16f;
    }

    /** U at {@code f} (0..1) across the sprite. */
    public float getU(float f) {
        return u0 + f / 16f;
    }

    public float getV(float f) {
        return v0 + f / 16f;
    }
}
