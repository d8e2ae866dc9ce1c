// Stand-in for the Minecraft host: a kind of particle, named by its id.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    final String name;

    ParticleType(String name) {
        this.name = name;
    }
}
