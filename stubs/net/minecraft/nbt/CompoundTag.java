// Stand-in for the Minecraft host: named saved data (values are strings, numbers, int arrays, tags and lists).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, Object value) {
        values.put(key, value instanceof int[] a ? a.clone() : value);
    }

    public Object get(String key) {
        Object v = values.get(key);
        return v instanceof int[] a ? a.clone() : v;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
