// Stand-in for the Minecraft host: an options page whose rows come from addOptions, with Done below.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public abstract class OptionsSubScreen extends Screen {
    protected final @Nullable Screen lastScreen;
    protected final Options options;
    protected OptionsList list;

    public OptionsSubScreen(@Nullable Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        list = new OptionsList(this, options);
        addOptions();
        // Done only reopens lastScreen here, whereas Minecraft's options page also saves the
        // options when it closes.
        addRenderableWidget(new Button.Plain(width / 2 - 100, height - 27, 200, 20, Component.literal("Done"),
                b -> minecraft.gui.setScreen(lastScreen), Button.DEFAULT_NARRATION));
    }

    protected abstract void addOptions();
}
