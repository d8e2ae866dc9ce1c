package garvetia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

import garvetia.GarvetiaConfig;
import garvetia.PressBlockEntity;
import garvetia.TestHost;

/** The options button and screen, and the layout rules of the mod buttons. */
class OptionsScreenTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.startMod(null);
    }

    static List<String> labels(Screen s) {
        return Screens.getWidgets(s).stream().map(w -> w.getMessage().getString()).toList();
    }

    static Button widget(Screen s, String label) {
        return (Button) Screens.getWidgets(s).stream().filter(w -> w.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
    }

    static String tons(float t) {
        return PressBlockEntity.tonsText(t) + " t";
    }

    static String config() throws Exception {
        return Files.readString(Path.of("config/garvetia.properties"));
    }

    @BeforeEach
    void defaults() throws Exception {
        Files.deleteIfExists(Path.of("config/garvetia.properties"));
        GarvetiaConfig.load();
    }

    static String at(AbstractWidget w) {
        return w.getX() + "," + w.getY();
    }

    /** One "Garvetia..." button after the grid opens the mod's screen; each change is saved at once; remote header. */
    @Test
    void optionsButtonAndScreen() throws Exception {
        Minecraft mc = new TestHost().client;
        OptionsScreen options = new OptionsScreen(null);
        mc.gui.setScreen(options);
        mc.gui.setScreen(options);
        ScreenEvents.AFTER_INIT.invoker().afterInit(mc, options, 320, 240);
        assertEquals(1, labels(options).stream().filter("Garvetia..."::equals).count());
        assertEquals("5,183", at(widget(options, "Garvetia...")));
        assertEquals("165,159", at(widget(options, "Credits")));
        widget(options, "Garvetia...").press();
        GarvetiaOptionsScreen screen = assertInstanceOf(GarvetiaOptionsScreen.class, mc.screen);
        assertEquals(List.of("Press Enabled: ON", tons(80000), "Normal", "Force Gauge: ON", "Press Breaks: ON", "Default", "Done"),
                labels(screen));
        String[] saved = {"enabled=false", "maxTons=200000", "crushSpeed=0.2", "gauge=false", "pressBreaks=false", "cellsPerBlock=10"};
        for (int i = 0; i < saved.length; i++) {
            ((Button) Screens.getWidgets(screen).get(i)).press();
            assertTrue(config().contains(saved[i] + System.lineSeparator()), saved[i]);
        }
        String remote = "Connected to a server: these settings only apply to worlds you host";
        mc.connectRemote(true);
        mc.gui.setScreen(new GarvetiaOptionsScreen(options));
        assertEquals(remote, labels(mc.screen).getFirst());
        mc.connectRemote(false);
        mc.gui.setScreen(new GarvetiaOptionsScreen(options));
        assertEquals("Press Enabled: OFF", labels(mc.screen).getFirst());
        widget(mc.screen, "Done").press();
        assertEquals(options, mc.screen);
    }

    /** Rule: a stored value off the choice list shows as its nearest choice (ties to the smaller), and cycles from there. */
    @Test
    void offListValuesShowNearest() throws Exception {
        Minecraft mc = new TestHost().client;
        GarvetiaConfig.maxTons = 55000;
        GarvetiaConfig.crushSpeed = 0.17f;
        GarvetiaConfig.cellsPerBlock = 9;
        mc.gui.setScreen(new GarvetiaOptionsScreen(null));
        assertEquals(List.of(tons(30000), "Fast"), labels(mc.screen).subList(1, 3));
        assertEquals("Default", labels(mc.screen).get(5));
        widget(mc.screen, tons(30000)).press();
        assertTrue(config().contains("maxTons=80000" + System.lineSeparator()));
    }

    /** A button whose class is named ModOptionsButton, as another mod's would be. */
    static final class ModOptionsButton extends Button.Plain {
        ModOptionsButton(String label) {
            super(0, 0, 150, 20, Component.literal(label), b -> { }, Button.DEFAULT_NARRATION);
        }
    }

    /** Lays out the mod buttons on a plain screen w x h holding 150x20 buttons at the (x, y) pairs; returns "label x,y" of all. */
    static List<String> layout(int w, int h, int[] grid, String... mods) {
        Screen s = new Screen(Component.literal("test")) { };
        s.width = w;
        s.height = h;
        List<AbstractWidget> widgets = Screens.getWidgets(s);
        for (int i = 0; i < grid.length; i += 2) {
            widgets.add(new Button.Plain(grid[i], grid[i + 1], 150, 20, Component.literal("g"), b -> { }, Button.DEFAULT_NARRATION));
        }
        widgets.add(new Button.Plain(w / 2 - 100, h - 27, 200, 20, Component.literal("Done"), b -> { }, Button.DEFAULT_NARRATION));
        for (String m : mods) {
            widgets.add(m.endsWith("other") ? new ModOptionsButton(m)
                    : new GarvetiaOptionsScreen.ModOptionsButton(Component.literal(m), b -> { }));
        }
        GarvetiaOptionsScreen.layoutModButtons(s);
        return widgets.stream().map(x -> x.getMessage().getString() + " " + at(x)).toList();
    }

    /** Rule: layoutModButtons after a grid ending right or left, a single column, no grid, and past Done. */
    @Test
    void layoutModButtons() {
        assertEquals(List.of("g 5,72", "g 165,72", "g 5,96", "g 165,96", "Done 60,213", "B 165,120", "A 5,120"),
                layout(320, 240, new int[] {5, 72, 165, 72, 5, 96, 165, 96}, "B", "A"));
        assertEquals(List.of("g 5,72", "g 165,72", "g 5,96", "Done 60,213", "A 165,96", "B 5,120"),
                layout(320, 240, new int[] {5, 72, 165, 72, 5, 96}, "A", "B"));
        assertEquals(List.of("g 85,72", "g 85,96", "Done 60,213", "A 85,120", "B 85,144"),
                layout(320, 240, new int[] {85, 72, 85, 96}, "A", "B"));
        // a 150x20 button above the grid rows (y < 61) is no grid; another mod's button is laid out and sorted too
        assertEquals(List.of("g 5,40", "Done 60,213", "B 165,65", "A other 5,65"),
                layout(320, 240, new int[] {5, 40}, "B", "A other"));
        // height 150: Done's top at 117, the mod row would end at 144, so everything moves up 27
        assertEquals(List.of("g 5,45", "g 165,45", "g 5,69", "g 165,69", "Done 60,123", "A 5,93"),
                layout(320, 150, new int[] {5, 72, 165, 72, 5, 96, 165, 96}, "A"));
    }
}
