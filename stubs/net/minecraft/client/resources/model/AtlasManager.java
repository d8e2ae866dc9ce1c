// Stand-in for the Minecraft host: the texture atlases by id (only the block atlas here).
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final TextureAtlas blocks = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        if (!id.equals(AtlasIds.BLOCKS)) {
            throw new IllegalArgumentException("Unknown atlas " + id);
        }
        return blocks;
    }
}
