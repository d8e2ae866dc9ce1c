/*
 * Starts the mod once with a hand-edited config while capturing stderr, then checks which values
 * are kept, clamped or replaced, and that a disabled press neither moves nor sounds. The second
 * test rewrites the file and calls GarvetiaConfig.load directly. Both tests share GarvetiaConfig's
 * static fields, so each must leave them as the startup file set them.
 */
package garvetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.world.level.block.Blocks;

/** config/garvetia.properties edited by hand, read at mod start. */
class ConfigTest {
    static final Path FILE = Path.of("config/garvetia.properties");
    static final String CONFIG = "enabled=false\nmaxTons=2000000\ncrushSpeed=0.3\ngauge=false\npressBreaks=false\ncellsPerBlock=lots\n";
    static String startLog;

    /**
     * Runnable cannot throw checked exceptions, so this lets both mod start and
     * GarvetiaConfig::load be passed as lambdas.
     */
    interface Run { void run() throws Exception; }

    /**
     * The finally puts the old stream back even when r throws. The PrintStream auto-flushes, so
     * output is in the buffer before it is read.
     */
    static String stderr(Run r) throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try {
            r.run();
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    @BeforeAll
    static void start() throws Exception {
        // Captured only once, because startMod returns at once after its first call in a JVM.
        startLog = stderr(() -> TestHost.startMod(CONFIG));
    }

    /** Values kept, out-of-range clamped, unparsable falls back with a warning; enabled=false keeps the press idle. */
    @Test
    void editedConfigIsReadAndDisabledPressStaysIdle() {
        assertTrue(startLog.contains("Garvetia: bad value for cellsPerBlock, using 8.0"), startLog);
        // maxTons=2000000 is expected clamped to 1000000, while crushSpeed=0.3 is kept.
        assertTrue(startLog.contains("hydraulic press ready (max 1000000 t, 0.3 m/s, 8 cells per block)"), startLog);
        assertFalse(GarvetiaConfig.gauge || GarvetiaConfig.pressBreaks || GarvetiaConfig.enabled);
        TestHost h = new TestHost();
        h.set(0, 63, 0, Blocks.IRON_BLOCK);
        h.set(0, 64, 0, GarvetiaMod.PRESS);
        // The start command gives no feedback at all, not even a failure line, yet the press must
        // stay idle.
        assertEquals(List.of(), h.command("garvetia start 0 64 0"));
        h.use(0, 64, 0);
        h.tick(5);
        assertEquals(PressBlockEntity.Phase.IDLE, h.press(0, 64, 0).phase());
        assertEquals(0f, h.press(0, 64, 0).ext());
        assertTrue(h.level.sounds.isEmpty(), h.level.sounds::toString);
        assertEquals(List.of("The hydraulic press is disabled"), h.actionBar());
    }

    /** Config rule: infinities, truncated fractions, trimmed booleans, missing keys, a malformed file. */
    @Test
    void badValues() throws Exception {
        try {
            // Expected results: the padded upper-case TRUE reads as true, -Infinity raises
            // crushSpeed to 0.03, 9.9 truncates to 9, and the absent gauge and pressBreaks default
            // to true.
            Files.writeString(FILE, "enabled= TRUE \ncrushSpeed=-Infinity\ncellsPerBlock=9.9\n");
            GarvetiaConfig.load();
            assertTrue(GarvetiaConfig.enabled && GarvetiaConfig.gauge && GarvetiaConfig.pressBreaks);
            assertEquals(0.03f, GarvetiaConfig.crushSpeed);
            assertEquals(9, GarvetiaConfig.cellsPerBlock);
            // The backslash-u escape here is cut short, and the load is expected to log that it
            // cannot read the file.
            Files.writeString(FILE, "enabled=yes\ncrushSpeed=1e400\nmaxTons=\\u12\n");
            String log = stderr(GarvetiaConfig::load);
            assertTrue(log.contains("Garvetia: cannot read"), log);
            assertFalse(GarvetiaConfig.enabled);
            assertEquals(0.4f, GarvetiaConfig.crushSpeed);
            assertEquals(80_000f, GarvetiaConfig.maxTons);
        } finally {
            // JUnit fixes no method order, and the other test asserts that enabled, gauge and
            // pressBreaks are all false. The startup file is restored and reloaded so that test
            // holds whichever runs first.
            Files.writeString(FILE, CONFIG);
            GarvetiaConfig.load();
        }
    }
}
