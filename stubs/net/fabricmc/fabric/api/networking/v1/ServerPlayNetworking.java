// Stand-in for the Fabric API host: sends a payload to a player. It is encoded with its registered codec
// into bytes and decoded again for the client of this process, as the network would carry it.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        deliver(buf, payload);
    }

    private static <T extends CustomPacketPayload> void deliver(RegistryFriendlyByteBuf buf, T payload) {
        @SuppressWarnings("unchecked")
        var codec = PayloadTypeRegistry.clientboundPlay().codec((CustomPacketPayload.Type<T>) payload.type());
        codec.encode(buf, payload);
        T decoded = codec.decode(buf);
        if (buf.readableBytes() != 0) throw new IllegalStateException("Payload " + payload.type().id() + " left unread bytes");
        ClientPlayNetworking.deliver(decoded);
    }
}
