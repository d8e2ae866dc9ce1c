// Stand-in for the Minecraft host: a packet for a kind of listener.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
