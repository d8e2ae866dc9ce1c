// Stand-in for the Minecraft host: writes named values into saved data.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;

/**
 * This is a plain class over one tag, whereas Minecraft's ValueOutput is an interface.
 */
public final class ValueOutput {
    private final CompoundTag tag;

    public ValueOutput(CompoundTag tag) {
        this.tag = tag;
    }

    public CompoundTag tag() {
        return tag;
    }

    public void putString(String key, String value) {
        tag.put(key, value);
    }

    public void putInt(String key, int value) {
        tag.put(key, value);
    }

    public void putFloat(String key, float value) {
        tag.put(key, value);
    }

    public void putDouble(String key, double value) {
        tag.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        tag.put(key, value);
    }

    public void putIntArray(String key, int[] value) {
        tag.put(key, value);
    }

    public <T> void store(String key, Codec<T> codec, T value) {
        tag.put(key, codec.encode(value));
    }
}
