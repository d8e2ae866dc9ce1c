// Stand-in for the Minecraft host: the source of a hit: its type, and where it came from.
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public record DamageSource(DamageType type, @Nullable Vec3 sourcePosition) {
    public boolean is(TagKey<DamageType> tag) {
        return type.tags().contains(tag);
    }

    public @Nullable Vec3 getSourcePosition() {
        return sourcePosition;
    }
}
