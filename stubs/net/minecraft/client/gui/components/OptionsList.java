// Stand-in for the Minecraft host: lays option rows out as widgets of an options screen.
package net.minecraft.client.gui.components;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Minecraft's options list is a scrolling list widget with its own entries; this stub adds each
 * button straight to the screen's children.
 */
public class OptionsList {
    private final Screen screen;
    private final Options options;
    private int y = 32;

    public OptionsList(Screen screen, Options options) {
        this.screen = screen;
        this.options = options;
    }

    public void addHeader(Component text) {
        screen.children().add(new AbstractWidget(screen.width / 2 - 155, y, 310, 20, text) {
        });
        y += 24;
    }

    public void addBig(OptionInstance<?> option) {
        screen.children().add(option.createButton(options, screen.width / 2 - 155, y, 310));
        y += 24;
    }

    /** Two per row. */
    public void addSmall(OptionInstance<?>... options) {
        for (int i = 0; i < options.length; i++) {
            int x = screen.width / 2 + (i % 2 == 0 ? -155 : 5);
            screen.children().add(options[i].createButton(this.options, x, y, 150));
            if (i % 2 == 1 || i == options.length - 1) {
                y += 24;
            }
        }
    }
}
