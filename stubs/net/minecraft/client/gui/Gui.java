// Stand-in for the Minecraft host: opens screens at the window's GUI size.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

public class Gui {
    private final Minecraft minecraft;
    /** Host: the scaled window size screens are laid out for. */
    public int screenWidth = 320, screenHeight = 240;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Opens {@code screen} (null closes it): initialises it, then fires AFTER_INIT. */
    public void setScreen(@Nullable Screen screen) {
        minecraft.screen = screen;
        if (screen != null) {
            screen.init(minecraft, screenWidth, screenHeight);
            ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, screen, screenWidth, screenHeight);
        }
    }
}
