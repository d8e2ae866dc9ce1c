// Stand-in for the Minecraft host: the type of a synched entity value.
package net.minecraft.network.syncher;

public final class EntityDataSerializer<T> {
    final Class<T> type;

    EntityDataSerializer(Class<T> type) {
        this.type = type;
    }
}
