// Stand-in for the Minecraft host: a player connected to the server; it keeps its action-bar texts.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final String name;
    /** Every action-bar text received, oldest first. */
    public final List<Component> overlayMessages = new ArrayList<>();

    public ServerPlayer(ServerLevel level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void sendOverlayMessage(Component message) {
        overlayMessages.add(message);
    }
}
