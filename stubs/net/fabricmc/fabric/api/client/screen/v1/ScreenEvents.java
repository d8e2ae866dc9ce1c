// Stand-in for the Fabric API: screen events, global (AFTER_INIT) and per screen (beforeTick).
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = Event.create(AfterInit.class, listeners -> (c, s, w, h) -> {
        for (AfterInit l : listeners) {
            l.afterInit(c, s, w, h);
        }
    });
    /**
     * Listeners stay on the screen until it is collected; Fabric resets a screen's per-screen
     * events each time that screen is initialized again.
     */
    private static final Map<Screen, Event<BeforeTick>> BEFORE_TICK = new WeakHashMap<>();

    private ScreenEvents() {
    }

    /** Fired before each client tick while {@code screen} is open. */
    public static Event<BeforeTick> beforeTick(Screen screen) {
        return BEFORE_TICK.computeIfAbsent(screen, s -> Event.create(BeforeTick.class, listeners -> current -> {
            for (BeforeTick l : listeners) {
                l.beforeTick(current);
            }
        }));
    }

    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    public interface BeforeTick {
        void beforeTick(Screen screen);
    }
}
