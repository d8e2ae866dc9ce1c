// Stand-in for the Minecraft host: an entity's values that the server copies to the client.
package net.minecraft.network.syncher;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();
    private final Object[] values;

    private SynchedEntityData(Object[] values) {
        this.values = values;
    }

    /** Ids count up per class, after those of its superclasses. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        // No upper bound on ids here; the game throws once an id passes 254.
        int id = NEXT_ID.getOrDefault(owner, nextOf(owner.getSuperclass()));
        NEXT_ID.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    private static int nextOf(Class<?> type) {
        return type == null ? 0 : NEXT_ID.getOrDefault(type, nextOf(type.getSuperclass()));
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return accessor.serializer().type.cast(values[accessor.id()]);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        values[accessor.id()] = value;
    }

    /** Host: the client copy takes the server's values. */
    public void copyFrom(SynchedEntityData other) {
        System.arraycopy(other.values, 0, values, 0, Math.min(values.length, other.values.length));
    }

    public static final class Builder {
        private Object[] values = new Object[0];

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (accessor.id() >= values.length) values = Arrays.copyOf(values, accessor.id() + 1);
            values[accessor.id()] = value;
            return this;
        }

        /**
         * Builds even when slots are left undefined (null); the game's builder throws for any id
         * that was not defined.
         */
        public SynchedEntityData build() {
            return new SynchedEntityData(values);
        }
    }
}
