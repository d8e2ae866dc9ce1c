// Stand-in for the Minecraft host: the lookup context handed to command registration (holds nothing here).
package net.minecraft.commands;

public interface CommandBuildContext {
}
