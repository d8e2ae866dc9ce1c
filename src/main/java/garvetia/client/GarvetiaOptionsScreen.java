/*
 * Builds a settings sub-screen whose widgets write directly into GarvetiaConfig's static fields
 * and call save after every change. Numeric settings are offered as fixed choice lists, and the
 * current config value is snapped to the nearest entry to pick the initial selection.
 * addToOptionsGrid injects the entry button into the vanilla options screen. layoutModButtons
 * places every button whose class simple name is ModOptionsButton after the vanilla grid, two per
 * row, and shifts them and the grid up if they would overlap Done. Each ModOptionsButton records
 * the screen size it was placed for, and a per-screen tick listener lays the buttons out again
 * when that size changes.
 */
package garvetia.client;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

import garvetia.GarvetiaConfig;
import garvetia.PressBlockEntity;

/**
 * Options screen for the mod's settings (enabled, tons, speed, gauge, breaking, detail); every change is
 * saved right away.
 */
public class GarvetiaOptionsScreen extends OptionsSubScreen {
    /**
     * Each button cycles through its list in this order.
     */
    private static final List<Integer> TONS = List.of(10000, 30000, 80000, 200000);
    /**
     * Hundredths of crushSpeed: 12 stands for 0.12, converted both ways in addOptions.
     */
    private static final List<Integer> SPEED = List.of(6, 12, 20, 30);
    private static final List<Integer> DETAIL = List.of(6, 8, 10);

    public GarvetiaOptionsScreen(Screen lastScreen) {
        super(lastScreen, Minecraft.getInstance().options,
                Component.translatable("garvetia.options.title"));
    }

    /**
     * When this returns false, addOptions adds the garvetia.options.remote header above the
     * settings.
     */
    private boolean local() {
        return minecraft.getConnection() == null || minecraft.hasSingleplayerServer();
    }

    private static <T> OptionInstance.TooltipSupplier<T> tip(String key) {
        return OptionInstance.cachedConstantTooltip(Component.translatable(key));
    }

    /**
     * Maximising the negated distance picks the closest entry; Stream.max keeps the earlier
     * element on a tie. Example: 50000 against TONS gives distances 40000, 20000, 30000 and
     * 150000, so 30000 is chosen; 9 against SPEED ties 6 and 12 and picks 6.
     */
    private static int nearest(List<Integer> values, float current) {
        return values.stream().max(Comparator.comparingDouble(
                v -> -Math.abs(v - current))).orElse(values.get(0));
    }

    @Override
    protected void addOptions() {
        if (!local()) {
            list.addHeader(Component.translatable("garvetia.options.remote"));
        }
        list.addBig(OptionInstance.createBoolean("garvetia.options.enabled",
                tip("garvetia.options.enabled.tooltip"), GarvetiaConfig.enabled, value -> {
                    GarvetiaConfig.enabled = value;
                    GarvetiaConfig.save();
                }));
        // Because the initial value is snapped, a stored maxTons of 50000 displays as 30000. The
        // config keeps 50000 until the user cycles the button and the callback runs.
        list.addSmall(new OptionInstance<>("garvetia.options.max", tip("garvetia.options.max.tooltip"),
                (caption, value) -> Component.translatable("garvetia.options.max.value",
                        PressBlockEntity.tonsText(value)),
                new OptionInstance.Enum<>(TONS, Codec.INT),
                nearest(TONS, GarvetiaConfig.maxTons), value -> {
                    GarvetiaConfig.maxTons = value;
                    GarvetiaConfig.save();
                }),
                new OptionInstance<>("garvetia.options.speed", tip("garvetia.options.speed.tooltip"),
                        (caption, value) -> Component.translatable("garvetia.options.speed." + value),
                        new OptionInstance.Enum<>(SPEED, Codec.INT),
                        nearest(SPEED, GarvetiaConfig.crushSpeed * 100f), value -> {
                            // The chosen hundredths are stored back as a fraction, so 20 becomes
                            // 0.2.
                            GarvetiaConfig.crushSpeed = value / 100f;
                            GarvetiaConfig.save();
                        }),
                OptionInstance.createBoolean("garvetia.options.gauge", tip("garvetia.options.gauge.tooltip"),
                        GarvetiaConfig.gauge, value -> {
                            GarvetiaConfig.gauge = value;
                            GarvetiaConfig.save();
                        }),
                OptionInstance.createBoolean("garvetia.options.breaks", tip("garvetia.options.breaks.tooltip"),
                        GarvetiaConfig.pressBreaks, value -> {
                            GarvetiaConfig.pressBreaks = value;
                            GarvetiaConfig.save();
                        }),
                new OptionInstance<>("garvetia.options.detail", tip("garvetia.options.detail.tooltip"),
                        (caption, value) -> Component.translatable("garvetia.options.detail." + value),
                        new OptionInstance.Enum<>(DETAIL, Codec.INT),
                        nearest(DETAIL, GarvetiaConfig.cellsPerBlock), value -> {
                            // cellsPerBlock is stored as chosen, without scaling.
                            GarvetiaConfig.cellsPerBlock = value;
                            GarvetiaConfig.save();
                        }));
    }

    /** Checked by class simple name, so any mod's button class called "ModOptionsButton" counts. */
    static boolean isModButton(AbstractWidget widget) {
        return widget.getClass().getSimpleName().equals("ModOptionsButton");
    }

    /// Adds the button to the options screen unless a mod button with the same label is already there,
    /// lays out all mod buttons, and lays them out again whenever the screen size changes.
    public static void addToOptionsGrid(Screen screen, ModOptionsButton button) {
        List<AbstractWidget> widgets = Screens.getWidgets(screen);
        String label = button.getMessage().getString();
        boolean present = false;
        for (AbstractWidget widget : widgets) {
            // One match is enough; the scan simply continues over the remaining widgets.
            present |= isModButton(widget) && widget.getMessage().getString().equals(label);
        }
        if (!present) {
            widgets.add(button);
            // Registered only when the button is actually added. It compares the current size with
            // the size stored by the last layout, so a resize triggers exactly one relayout.
            ScreenEvents.beforeTick(screen).register(current -> {
                if (current.width != button.laidWidth || current.height != button.laidHeight) {
                    layoutModButtons(current);
                }
            });
        }
        // Runs even when an equal button already existed, so that the existing mod buttons are
        // still positioned.
        layoutModButtons(screen);
    }

    /** Places the mod buttons, sorted by label, after the 150x20 grid buttons of the screen, two per row;
     *  if the last one would reach the Done button, the grid and the mod buttons are shifted up. */
    static void layoutModButtons(Screen screen) {
        List<AbstractWidget> widgets = Screens.getWidgets(screen);
        int bottomLimit = screen.height - 33; // Done's top edge
        List<AbstractWidget> grid = new ArrayList<>();
        List<AbstractWidget> mods = new ArrayList<>();
        // Sentinels that are only read when grid buttons are found; the empty-grid branch
        // overwrites them.
        int leftX = Integer.MAX_VALUE;
        int rightX = Integer.MIN_VALUE;
        int floorY = Integer.MIN_VALUE;
        for (AbstractWidget widget : widgets) {
            if (isModButton(widget)) {
                mods.add(widget);
            } else if (widget.getWidth() == 150 && widget.getHeight() == 20
                    // grid-sized buttons below the top rows and above Done
                    && widget.getY() >= 61 && widget.getY() < bottomLimit) {
                grid.add(widget);
                leftX = Math.min(leftX, widget.getX());
                rightX = Math.max(rightX, widget.getX());
                floorY = Math.max(floorY, widget.getY());
            }
        }
        // Order by label, independent of the order the buttons were added in.
        mods.sort(Comparator.comparing(widget -> widget.getMessage().getString()));
        int x;
        int y;
        // With no grid, two 150-wide columns are centred around the middle with a 10-pixel gap.
        // For width 320, they start at x 5 and 165, and the first row is at y 65.
        if (grid.isEmpty()) {
            x = leftX = screen.width / 2 - 155;
            rightX = screen.width / 2 + 5;
            y = 65;
        } else {
            // True when some grid button sits in the right column of the bottom row, meaning that
            // row is full.
            boolean columnEndsInGrid = false;
            for (AbstractWidget widget : grid) {
                columnEndsInGrid |= widget.getY() == floorY && widget.getX() == rightX && rightX != leftX;
            }
            // If only the left slot of the bottom row is used, the first mod button fills its
            // right slot. Otherwise it starts a new row 24 pixels lower (20 height plus a 4 gap)
            // on the left. With a single column (rightX == leftX), a new row is always started.
            x = !columnEndsInGrid && rightX != leftX ? rightX : leftX;
            y = !columnEndsInGrid && rightX != leftX ? floorY : floorY + 24;
        }
        int[] xs = new int[mods.size()];
        int[] ys = new int[mods.size()];
        // A left slot advances to the right slot of the same row, and a right slot wraps to the
        // left slot of the next row. Starting at (right, f), buttons land at (R,f), (L,f+24),
        // (R,f+24), (L,f+48).
        for (int i = 0; i < mods.size(); i++) {
            xs[i] = x;
            ys[i] = y;
            if (x == leftX && rightX != leftX) {
                x = rightX;
            } else {
                x = leftX;
                y += 24;
            }
        }
        // Shift the grid and the mod buttons up by however much the last mod button would overlap Done.
        int overflow = mods.isEmpty() ? 0 : ys[mods.size() - 1] + 24 - bottomLimit;
        if (overflow > 0) {
            for (AbstractWidget widget : grid) {
                widget.setY(widget.getY() - overflow);
            }
            for (int i = 0; i < ys.length; i++) {
                ys[i] -= overflow;
            }
        }
        for (int i = 0; i < mods.size(); i++) {
            mods.get(i).setPosition(xs[i], ys[i]);
            // Only this class stores the size, so another mod's same-named button is positioned
            // but does not drive relayouts.
            if (mods.get(i) instanceof ModOptionsButton garvetiaButton) {
                garvetiaButton.laidWidth = screen.width;
                garvetiaButton.laidHeight = screen.height;
            }
        }
    }

    /** Options button recognised by its class name; remembers the screen size it was last laid out for. */
    public static final class ModOptionsButton extends Button.Plain {
        /**
         * -1 never matches a real screen size, so a button that has not yet been laid out always
         * differs from the current size.
         */
        int laidWidth = -1;
        int laidHeight = -1;

        public ModOptionsButton(Component message, Button.OnPress onPress) {
            // 150x20 matches the grid buttons it is filtered against; the position is set later by
            // layoutModButtons.
            super(0, 0, 150, 20, message, onPress, DEFAULT_NARRATION);
        }
    }
}
