// Stand-in for the Minecraft host: the connection to a remote server (present only when one is set).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
