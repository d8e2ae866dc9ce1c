// Stand-in for the Minecraft host: block tints; no block of this host has a tinted face.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class BlockColors {
    public @Nullable BlockTintSource getTintSource(BlockState state, int tintIndex) {
        return null;
    }
}
