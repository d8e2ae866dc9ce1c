// Stand-in for the Minecraft host: a baked block model, its parts and particle sprite.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public record BlockStateModel(Material particleMaterial, List<BlockStateModelPart> parts) {
    public void collectParts(RandomSource random, List<BlockStateModelPart> into) {
        into.addAll(parts);
    }

    public record Material(TextureAtlasSprite sprite) {
    }
}
