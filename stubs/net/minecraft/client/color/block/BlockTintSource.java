// Stand-in for the Minecraft host: the tint colour of a block's tinted faces.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockTintSource {
    int color(BlockState state);

    default int colorInWorld(BlockState state, Level level, BlockPos pos) {
        return color(state);
    }
}
