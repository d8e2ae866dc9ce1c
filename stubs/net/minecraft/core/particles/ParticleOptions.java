// Stand-in for the Minecraft host: what a particle effect shows.
package net.minecraft.core.particles;

public interface ParticleOptions {
    String describe();
}
