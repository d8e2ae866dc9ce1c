// Stand-in for the Minecraft host: an option value with its caption, choices and change callback.
package net.minecraft.client;

import java.util.List;
import java.util.function.Consumer;

import com.mojang.serialization.Codec;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Unlike Minecraft's option, which keeps the tooltip and shows it on its widget, this constructor
 * drops the tooltip argument.
 */
public final class OptionInstance<T> {
    private final Component caption;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
                          ValueSet<T> values, T initial, Consumer<T> onValueUpdate) {
        this.caption = Component.translatable(captionKey);
        this.toString = toString;
        this.values = values;
        this.value = initial;
        this.onValueUpdate = onValueUpdate;
    }

    public static OptionInstance<Boolean> createBoolean(String captionKey, TooltipSupplier<Boolean> tooltip,
                                                        boolean initial, Consumer<Boolean> onValueUpdate) {
        return new OptionInstance<>(captionKey, tooltip,
                (caption, v) -> Component.literal(caption.getString() + ": " + (v ? "ON" : "OFF")),
                v -> !v, initial, onValueUpdate);
    }

    public static <T> TooltipSupplier<T> cachedConstantTooltip(Component tooltip) {
        return value -> tooltip;
    }

    public T get() {
        return value;
    }

    /**
     * Minecraft validates the value and runs the callback only when the value changes; this stub
     * stores any value and always runs the callback.
     */
    public void set(T value) {
        this.value = value;
        onValueUpdate.accept(value);
    }

    private Component message() {
        return toString.toString(caption, value);
    }

    /** A button showing the caption and value; pressing it moves to the next value. */
    public AbstractWidget createButton(Options options, int x, int y, int width) {
        return new Button.Plain(x, y, width, 20, message(), b -> {
            set(values.next(value));
            b.setMessage(message());
        }, Button.DEFAULT_NARRATION);
    }

    public interface TooltipSupplier<T> {
        Component apply(T value);
    }

    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    public interface ValueSet<T> {
        T next(T value);
    }

    /** A fixed list of values, cycled in order. */
    public record Enum<T>(List<T> values, Codec<T> codec) implements ValueSet<T> {
        public T next(T value) {
            return values.get((values.indexOf(value) + 1) % values.size());
        }
    }
}
