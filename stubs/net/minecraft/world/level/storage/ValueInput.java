// Stand-in for the Minecraft host: reads named values from saved data, with a fallback where one is
// missing or of another type.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;

/**
 * This is a plain class over one tag, whereas Minecraft's ValueInput is an interface; any value
 * not stored as exactly the asked Java type yields the fallback.
 */
public final class ValueInput {
    private final CompoundTag tag;

    public ValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    private <T> T get(String key, Class<T> type, T fallback) {
        Object v = tag.get(key);
        return type.isInstance(v) ? type.cast(v) : fallback;
    }

    public String getStringOr(String key, String fallback) {
        return get(key, String.class, fallback);
    }

    public int getIntOr(String key, int fallback) {
        return get(key, Integer.class, fallback);
    }

    public float getFloatOr(String key, float fallback) {
        return get(key, Float.class, fallback);
    }

    public double getDoubleOr(String key, double fallback) {
        return get(key, Double.class, fallback);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return get(key, Boolean.class, fallback);
    }

    public Optional<int[]> getIntArray(String key) {
        return Optional.ofNullable(get(key, int[].class, null));
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        Object v = tag.get(key);
        if (v == null) return Optional.empty();
        try {
            return Optional.of(codec.decode(v));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }
}
