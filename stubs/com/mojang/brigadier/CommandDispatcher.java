// Stand-in for the Minecraft host: holds the command tree and runs a typed line through it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Here register returns nothing and keeps the builder itself, whereas Brigadier builds the
     * node and returns the LiteralCommandNode.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /**
     * Walks the words of {@code input} down the tree: a visible literal equal to the word wins,
     * else the first visible argument that parses. Runs the command of the node the line ends on.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Words are split on whitespace, so a quoted argument holding spaces is not read as one
        // value as Brigadier's StringReader would read it.
        List<String> words = List.of(input.trim().split("\\s+"));
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        int index = 0;
        // Matching is greedy with no backtracking: once a child is taken, a later failure does not
        // retry its siblings, while Brigadier parses every matching branch and keeps the best
        // parse.
        while (index < words.size()) {
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException error = null;
            for (ArgumentBuilder<S, ?> child : children) {
                if (child instanceof LiteralArgumentBuilder<?> literal && child.getRequirement().test(source)
                        && literal.getLiteral().equals(words.get(index))) {
                    next = child;
                    index++;
                    break;
                }
            }
            for (ArgumentBuilder<S, ?> child : children) {
                if (next == null && child instanceof RequiredArgumentBuilder<?, ?> argument
                        && child.getRequirement().test(source)) {
                    ListIterator<String> reader = words.listIterator(index);
                    try {
                        arguments.put(argument.getName(), argument.getType().parse(reader));
                        next = child;
                        index = reader.nextIndex();
                    } catch (CommandSyntaxException e) {
                        if (error == null) {
                            error = e;
                        }
                    }
                }
            }
            if (next == null) {
                throw error != null ? error : unknown(input);
            }
            node = next;
            children = next.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw unknown(input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private static CommandSyntaxException unknown(String input) {
        return new CommandSyntaxException("Unknown or incomplete command: " + input.trim());
    }
}
