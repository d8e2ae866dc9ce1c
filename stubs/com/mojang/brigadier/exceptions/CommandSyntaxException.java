// Stand-in for the Minecraft host: a command that could not be parsed or run; the message is shown to the source.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
