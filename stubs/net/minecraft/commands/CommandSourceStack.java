// Stand-in for the Minecraft host: who runs a command (level, position, permission) and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    /** Receives each feedback line; {@code failure} is true for sendFailure text. */
    @FunctionalInterface
    public interface Output {
        void send(Component message, boolean failure);
    }

    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final Output output;

    public CommandSourceStack(ServerLevel level, Vec3 position,
            int permissionLevel, Output output) {
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        output.send(message.get(), false);
    }

    public void sendFailure(Component message) {
        output.send(message, true);
    }
}
