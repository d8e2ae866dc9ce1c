// Stand-in for the Minecraft host: a sound being played.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    /** The sound event's id. */
    Identifier getIdentifier();

    float getVolume();

    float getPitch();

    boolean canStartSilent();
}
