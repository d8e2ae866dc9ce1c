// Stand-in for the Minecraft host: the vanilla sound events the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent TNT_PRIMED = of("entity.tnt.primed");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = Holder.direct(of("entity.generic.explode"));
    public static final SoundEvent WOOL_PLACE = of("block.wool.place");
    public static final SoundEvent GENERIC_SPLASH = of("entity.generic.splash");
    public static final SoundEvent SLIME_SQUISH = of("entity.slime.squish");

    private SoundEvents() {}

    /**
     * Unlike Minecraft's SoundEvents, this creates each event without adding it to the registry.
     */
    public static SoundEvent of(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name));
    }
}
