// Stand-in for the Minecraft host: block-textured particles.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public record BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) implements ParticleOptions {
    @Override
    public String describe() {
        return "minecraft:" + type.name + " " + BuiltInRegistries.BLOCK.getKey(state.getBlock());
    }
}
