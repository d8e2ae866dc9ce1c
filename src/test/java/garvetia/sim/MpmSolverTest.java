package garvetia.sim;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The particle solver's bookkeeping and its mover contact. */
class MpmSolverTest {
    /** A floor of unit boxes below y 0 in the region x, z -2..2, y -2..top, as CrushSampler samples it. */
    static StaticWorld floor(int top) {
        StaticWorld w = new StaticWorld();
        w.begin(-2, -2, -2, 2, top, 2);
        for (int x = -2; x <= 2; x++) for (int y = -2; y < 0; y++) for (int z = -2; z <= 2; z++) w.addBox(x, y, z, x + 1, y + 1, z + 1, (byte) 0);
        w.finish();
        return w;
    }

    static MpmSolver block() {
        MpmSolver s = new MpmSolver(new MpmMaterial(), 8, 2);
        s.fillBox(0, 0, 0, 1, 1, 1, 42);
        return s;
    }

    /** Steps keep every particle, with distinct sids below n, out of the floor; compact keeps the chosen ones in order and renumbers their sids densely by old sid. */
    @Test
    void countAndCompact() {
        MpmSolver s = block();
        assertEquals(4096, s.n);
        StaticWorld w = floor(3);
        for (int i = 0; i < 10; i++) s.step(w, List.of());
        assertEquals(4096, s.n);
        boolean[] seen = new boolean[s.n];
        for (int i = 0; i < s.n; i++) {
            assertFalse(seen[s.sid[i]]);
            seen[s.sid[i]] = true;
            assertTrue(s.x[i * 3 + 1] > -0.01f);
        }
        float[] x = s.x.clone();
        int[] sid = s.sid.clone();
        boolean[] keep = new boolean[s.n];
        for (int i = 0; i < s.n; i++) keep[i] = sid[i] % 3 == 0;
        s.compact(keep);
        assertEquals(1366, s.n);
        for (int i = 0, w2 = 0; i < keep.length; i++) {
            if (!keep[i]) continue;
            assertEquals(sid[i] / 3, s.sid[w2]);
            assertEquals(x[i * 3 + 1], s.x[w2 * 3 + 1]);
            w2++;
        }
        s.step(w, List.of());
        assertEquals(1366, s.n);
    }

    /** A plate above a block at rest touches nothing, also right after the sampled region shrank (stale grid mass used to count). */
    @Test
    void moverAboveTouchesNothingAfterRegionChange() {
        for (boolean change : new boolean[] {false, true}) {
            MpmSolver s = block();
            s.step(floor(change ? 3 : 2), List.of());
            Mover plate = new Mover().set(-0.5f, 1.40f, -0.5f, 1.5f, 1.65f, 1.5f, 0, -0.03f, 0);
            plate.press = true;
            s.step(floor(2), List.of(plate));
            assertEquals(0, plate.touchedMass, "region change " + change);
            assertEquals(0, plate.impulseY, "region change " + change);
        }
    }
}
