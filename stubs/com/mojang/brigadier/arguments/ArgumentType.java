// Stand-in for the Minecraft host: parses an argument value from the next words of a typed command line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Iterator;

public interface ArgumentType<T> {
    /** Reads the words this argument needs (and no more) and returns its value. */
    T parse(Iterator<String> words) throws CommandSyntaxException;
}
