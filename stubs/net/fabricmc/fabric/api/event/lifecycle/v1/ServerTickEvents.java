// Stand-in for the Fabric API host: server tick events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;

public final class ServerTickEvents {
    public static final Event<EndLevelTick> END_LEVEL_TICK = Event.create(EndLevelTick.class, listeners -> level -> {
        for (EndLevelTick l : listeners) l.onEndTick(level);
    });

    private ServerTickEvents() {}

    public interface EndLevelTick {
        void onEndTick(ServerLevel level);
    }
}
