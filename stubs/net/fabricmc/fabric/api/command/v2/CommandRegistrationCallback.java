// Stand-in for the Minecraft host: Fabric's event for adding commands to the dispatcher.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = Event.create(CommandRegistrationCallback.class,
        listeners -> (dispatcher, buildContext, environment) -> {
            for (var listener : listeners) {
                listener.register(dispatcher, buildContext, environment);
            }
        });

    void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext buildContext,
        Commands.CommandSelection environment);
}
