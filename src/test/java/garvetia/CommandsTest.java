/*
 * Starts the mod with no config text and sets two presses, one over clay and one over glass, then
 * drives garvetia commands through the test host, checking their text output and the first press's
 * phase. At levels 0 and 1 every command is refused before the mod runs; level 2 starts a press.
 * The steps depend on order: both presses must be started and ticked before bodies, stats and
 * clear see the clay body and clear removes two things.
 */
package garvetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import garvetia.PressBlockEntity.Phase;
import net.minecraft.world.level.block.Blocks;

/** The garvetia commands through the host's dispatcher. */
class CommandsTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.startMod(null);
    }

    /** Start, info, bodies, stats, clear; no press at a position; a source below gamemaster level cannot run them. */
    @Test
    void commands() {
        TestHost h = new TestHost();
        h.set(0, 63, 0, Blocks.CLAY);
        h.set(0, 64, 0, GarvetiaMod.PRESS);
        h.set(4, 63, 0, Blocks.GLASS);
        h.set(4, 64, 0, GarvetiaMod.PRESS);
        PressBlockEntity p = h.press(0, 64, 0);
        for (String line : new String[] {"garvetia start 0 64 0", "garvetia stats", "garvetia clear"}) {
            for (int perm = 0; perm < 2; perm++) {
                // One "! " line without "Garvetia:" means the dispatcher refused the source, not
                // the mod.
                List<String> out = h.command(line, perm);
                assertTrue(out.size() == 1 && out.get(0).startsWith("! ") && !out.get(0).contains("Garvetia:"), out::toString);
            }
        }
        // The refused start left the press untouched.
        assertEquals(Phase.IDLE, p.phase());
        // A successful start prints nothing.
        assertEquals(List.of(), h.command("garvetia start 0 64 0", 2));
        assertEquals(Phase.DOWN, p.phase());
        h.command("garvetia start 4 64 0");
        // Positions print as "x, y, z"; 0 63 0 is the clay, not a press.
        assertEquals(List.of("! Garvetia: no press at 5, 70, -5"), h.command("garvetia start 5 70 -5"));
        assertEquals(List.of("! Garvetia: no press at 0, 63, 0"), h.command("garvetia info 0 63 0"));
        h.tick(15);
        List<String> info = h.command("garvetia info 0 64 0");
        // Fifteen ticks in, the stroke reads 0.750 while still going down.
        assertTrue(info.size() == 1 && info.get(0).startsWith("Garvetia 0, 64, 0: phase=DOWN ext=0.") && info.get(0).contains(" stroke=0.750 "), info::toString);
        List<String> bodies = h.command("garvetia bodies");
        assertTrue(bodies.size() == 1 && bodies.get(0).startsWith("[Garvetia] body Clay at 0 63 0: x -") && bodies.get(0).endsWith(" n=4096 sleeping=false"), bodies::toString);
        List<String> stats = h.command("garvetia stats");
        assertTrue(stats.size() == 1 && stats.get(0).startsWith("Garvetia: 1 active, 0 resting, 4096 particles, "), stats::toString);
        // Two removed, one for each started press.
        assertEquals(List.of("Garvetia: removed 2"), h.command("garvetia clear"));
        assertEquals(List.of(), h.command("garvetia bodies"));
        assertEquals(List.of("Garvetia: removed 0"), h.command("garvetia clear"));
    }
}
