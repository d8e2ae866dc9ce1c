// Stand-in for the Minecraft host: a particle kind that takes no options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    SimpleParticleType(String name) {
        super(name);
    }

    @Override
    public String describe() {
        return "minecraft:" + name;
    }
}
