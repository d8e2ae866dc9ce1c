// Stand-in for the Minecraft host: a button that runs its action when pressed.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class Button extends AbstractWidget {
    public static final CreateNarration DEFAULT_NARRATION = message -> message;
    protected final OnPress onPress;

    /**
     * The narration argument is dropped here, while Minecraft's button keeps it to build its
     * narration text.
     */
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress,
                     CreateNarration narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** What a click does. */
    public void press() {
        onPress.onPress(this);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public interface CreateNarration {
        Component createNarrationMessage(Component message);
    }

    public static class Plain extends Button {
        public Plain(int x, int y, int width, int height, Component message, OnPress onPress,
                     CreateNarration narration) {
            super(x, y, width, height, message, onPress, narration);
        }
    }
}
