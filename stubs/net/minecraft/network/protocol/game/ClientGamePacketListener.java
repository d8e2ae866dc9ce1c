// Stand-in for the Minecraft host: the client side of the play connection.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
