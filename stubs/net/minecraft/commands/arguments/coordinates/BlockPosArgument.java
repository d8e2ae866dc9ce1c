// Stand-in for the Minecraft host: a block position argument, three integers, each may be ~ relative to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Iterator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    /** The typed numbers; a relative one is an offset from the source's block. */
    public record Coordinates(int[] values, boolean[] relative) {
        BlockPos resolve(BlockPos origin) {
            int[] base = {origin.getX(), origin.getY(), origin.getZ()};
            int[] pos = new int[3];
            for (int i = 0; i < 3; i++) {
                pos[i] = relative[i] ? base[i] + values[i] : values[i];
            }
            return new BlockPos(pos[0], pos[1], pos[2]);
        }
    }

    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, Coordinates.class)
            .resolve(BlockPos.containing(context.getSource().getPosition()));
    }

    @Override
    public Coordinates parse(Iterator<String> words) throws CommandSyntaxException {
        int[] values = new int[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (!words.hasNext()) {
                throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
            }
            String word = words.next();
            // Only ~ marks a relative coordinate here; the game's argument also takes ^ local
            // coordinates, which this stub rejects as invalid integers.
            relative[i] = word.startsWith("~");
            String number = relative[i] ? word.substring(1) : word;
            if (!(relative[i] && number.isEmpty())) {
                try {
                    values[i] = Integer.parseInt(number);
                } catch (NumberFormatException e) {
                    throw new CommandSyntaxException("Invalid integer '" + number + "'");
                }
            }
        }
        return new Coordinates(values, relative);
    }
}
