// Stand-in for the Minecraft host: a registry that stores values by id.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jspecify.annotations.Nullable;

public class Registry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> ids = new IdentityHashMap<>();

    /**
     * Nothing is frozen here, so registration works at any time; the game's registries reject new
     * entries once frozen after startup.
     */
    public static <T> T register(Registry<? super T> registry, Identifier id, T value) {
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate registration of " + id);
        registry.byId.put(id, value);
        registry.ids.put(value, id);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.identifier(), value);
    }

    public @Nullable T getValue(Identifier id) {
        return byId.get(id);
    }

    public @Nullable Identifier getKey(T value) {
        return ids.get(value);
    }
}
