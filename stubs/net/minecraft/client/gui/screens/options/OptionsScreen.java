// Stand-in for the Minecraft host: the Options screen, a two-column grid of 150x20 buttons and Done.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class OptionsScreen extends Screen {
    private static final String[] BUTTONS = {"Skin Customization...", "Music & Sounds...", "Video Settings...",
        "Controls...", "Language...", "Chat Settings...", "Resource Packs...", "Accessibility Settings...",
        "Telemetry Data...", "Credits & Attribution..."};
    private final @Nullable Screen lastScreen;

    public OptionsScreen(@Nullable Screen lastScreen) {
        super(Component.literal("Options"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        for (int i = 0; i < BUTTONS.length; i++) {
            // These buttons do nothing when pressed, while Minecraft's open their settings
            // screens.
            addRenderableWidget(new Button.Plain(width / 2 + (i % 2 == 0 ? -155 : 5), 72 + i / 2 * 24, 150, 20,
                    Component.literal(BUTTONS[i]), b -> { }, Button.DEFAULT_NARRATION));
        }
        addRenderableWidget(new Button.Plain(width / 2 - 100, height - 27, 200, 20, Component.literal("Done"),
                b -> minecraft.gui.setScreen(lastScreen), Button.DEFAULT_NARRATION));
    }
}
