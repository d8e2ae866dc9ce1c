// Stand-in for the Minecraft host: the entity render types, one per texture.
package net.minecraft.client.renderer.rendertype;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<String, RenderType> TYPES = new HashMap<>();

    private RenderTypes() {
    }

    public static RenderType entityCutout(Identifier texture) {
        return type("entity_cutout", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return type("entity_translucent", texture);
    }

    private static RenderType type(String name, Identifier texture) {
        // Caches one type per name and texture, as the game does, but holds no shader pipeline.
        return TYPES.computeIfAbsent(name + "(" + texture + ")", k -> new RenderType(name, texture));
    }
}
