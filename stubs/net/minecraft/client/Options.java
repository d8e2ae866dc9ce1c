// Stand-in for the Minecraft host: the game options (the mod only passes them along).
package net.minecraft.client;

public class Options {
}
