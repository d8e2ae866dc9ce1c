// Stand-in for the Minecraft host: the damage type tags the mod reads.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private static final ResourceKey<Registry<DamageType>> DAMAGE_TYPE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("damage_type"));
    public static final TagKey<DamageType> IS_EXPLOSION = TagKey.create(DAMAGE_TYPE, Identifier.withDefaultNamespace("is_explosion"));

    private DamageTypeTags() {}
}
