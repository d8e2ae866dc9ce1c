// Stand-in for the Fabric API: client tick events.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/**
 * Only the start-of-tick event is here; Fabric also has END_CLIENT_TICK.
 */
public final class ClientTickEvents {
    public static final Event<StartTick> START_CLIENT_TICK = Event.create(StartTick.class, listeners -> client -> {
        for (StartTick l : listeners) {
            l.onStartTick(client);
        }
    });

    private ClientTickEvents() {
    }

    public interface StartTick {
        void onStartTick(Minecraft client);
    }
}
