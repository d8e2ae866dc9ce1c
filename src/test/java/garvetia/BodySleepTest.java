package garvetia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Bodies rest, wake, fall, lose particles below the world and reach the client each tick. */
class BodySleepTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.startMod("crushSpeed=0.3\n");
    }

    static void rest(TestHost t, CrushBody b) {
        for (int i = 0; i < 150 && !b.sleeping; i++) t.tick(1);
        assertTrue(b.sleeping);
    }

    static void assertClientFollows(TestHost t, CrushBody b) {
        CrushBody c = (CrushBody) t.client.level.getEntity(b.getId());
        assertArrayEquals(b.bounds, c.bounds, 0.05f);
        assertEquals(b.oy, c.originY());
    }

    /** Rest after the stroke, woken by a block set or removed beside it and by a press starting over it, falls without its floor. */
    @Test
    void bodyRestsWakesAndFalls() {
        TestHost t = new TestHost();
        t.startPress(0, 0, Blocks.CLAY);
        t.runStroke(t.press(0, 64, 0), 400);
        CrushBody b = (CrushBody) t.level.getAllEntities().stream().filter(e -> e instanceof CrushBody).findFirst().orElseThrow();
        rest(t, b);
        assertTrue(t.command("garvetia stats").getFirst().startsWith("Garvetia: 0 active, 1 resting, " + b.particleCount() + " particles"));
        assertClientFollows(t, b);
        for (Block beside : new Block[] {Blocks.STONE, Blocks.AIR}) {
            t.set(2, 63, 0, beside);
            t.tick(1);
            assertFalse(b.sleeping, beside.toString());
            rest(t, b);
        }
        t.command("garvetia start 0 64 0");
        for (int i = 0; i < 30 && b.sleeping; i++) t.tick(1);
        assertFalse(b.sleeping);
        t.set(0, 64, 0, Blocks.AIR);
        rest(t, b);
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) t.set(x, 62, z, Blocks.AIR);
        t.tick(40);
        assertTrue(b.fullBounds().minY < 62.6, b.fullBounds().toString());
        assertClientFollows(t, b);
    }

    /** Particles below the world's floor are dropped, and the client gets the smaller body. */
    @Test
    void particlesBelowTheWorldAreDropped() {
        TestHost t = new TestHost();
        BlockPos pos = new BlockPos(0, -63, 0);
        CrushBody b = CrushBody.fromBlock(t.level, pos, Blocks.CLAY.defaultBlockState(), CrushMaterial.of(Blocks.CLAY.defaultBlockState()));
        t.tick(2);
        int n = b.particleCount(), lost = 0;
        for (int i = 0; i < n; i++) {
            if (b.solver.x[i * 3] < 0.5f) {
                b.solver.x[i * 3 + 1] -= 6;
                lost++;
            }
        }
        t.tick(1);
        assertEquals(n - lost, b.particleCount());
        assertTrue(b.bounds[1] > -1.5f);
        assertClientFollows(t, b);
    }
}
