// Stand-in for the Minecraft host: a 16x16 grid atlas, one slot per texture id in request order.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextureAtlas {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    private static final Logger LOGGER = LoggerFactory.getLogger(TextureAtlas.class);
    private final Identifier location;
    private final TextureAtlasSprite missing = new TextureAtlasSprite(0);
    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();
    private int slots = 1;

    public TextureAtlas(Identifier location) {
        this.location = location;
    }

    /** The sprite of {@code id}: the missing sprite, with a warning, if it has no PNG on the class path. */
    public TextureAtlasSprite getSprite(Identifier id) {
        return sprites.computeIfAbsent(id, k -> {
            String png = "assets/" + id.getNamespace() + "/textures/" + id.getPath() + ".png";
            if (TextureAtlas.class.getClassLoader().getResource(png) == null) {
                LOGGER.warn("Missing texture {} in atlas {} (no {}), using the missing sprite", id, location, png);
                return missing;
            }
            if (slots == 256) {
                throw new IllegalStateException("Atlas " + location + " is full");
            }
            return new TextureAtlasSprite(slots++);
        });
    }
}
