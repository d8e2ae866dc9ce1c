package garvetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import garvetia.PressBlockEntity.Phase;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.block.Blocks;

/** The press block, TNT and refused loads, and the press's rules, with the default config. */
class PressTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.startMod(null);
    }

    static long played(TestHost h, SoundEvent s) {
        return h.level.sounds.stream().filter(x -> x.event().equals(s)).count();
    }

    /** A press over an iron block, used by the player, starts its stroke with the motor sound; used again mid-stroke, nothing changes. */
    @Test
    void useStartsStrokeOnce() {
        TestHost h = new TestHost();
        h.set(0, 63, 0, Blocks.IRON_BLOCK);
        h.set(0, 64, 0, GarvetiaMod.PRESS);
        PressBlockEntity p = h.press(0, 64, 0);
        h.use(0, 64, 0);
        assertEquals(Phase.DOWN, p.phase());
        assertEquals(1, played(h, GarvetiaMod.MOTOR_START));
        h.tick(5);
        float ext = p.ext(), tons = p.tons(), peak = p.peakTons();
        assertTrue(ext > 0 && peak > 0, ext + " " + peak);
        h.use(0, 64, 0);
        assertEquals(Phase.DOWN, p.phase());
        assertEquals(List.of(ext, tons, peak), List.of(p.ext(), p.tons(), p.peakTons()));
        assertEquals(1, played(h, GarvetiaMod.MOTOR_START));
    }

    /** TNT under the plate is removed and primed with a short fuse, then explodes. */
    @Test
    void tntIsPrimedAndExplodes() {
        TestHost h = new TestHost();
        h.startPress(0, 0, Blocks.TNT);
        PrimedTnt tnt = null;
        for (int t = 0; t < 10 && tnt == null; t++) {
            h.tick(1);
            tnt = (PrimedTnt) h.level.getAllEntities().stream().filter(PrimedTnt.class::isInstance).findFirst().orElse(null);
        }
        assertNotNull(tnt);
        assertTrue(h.level.getBlockState(new BlockPos(0, 63, 0)).isAir());
        assertEquals(1, played(h, SoundEvents.TNT_PRIMED));
        assertTrue(h.level.explosions.isEmpty());
        h.tick(3);
        assertTrue(tnt.isRemoved());
        assertEquals(1, h.level.explosions.size());
        assertEquals(63.0, h.level.explosions.get(0).y(), 0.1);
    }

    /** A second press under the plate is refused: HOLD, the refused message, then back to IDLE. */
    @Test
    void refusedBlockHoldsThenReturns() {
        TestHost h = new TestHost();
        PressBlockEntity p = h.startPress(0, 0, GarvetiaMod.PRESS);
        h.tick(1);
        assertEquals(Phase.HOLD, p.phase());
        assertTrue(h.actionBar().contains("The press refuses to crush Hydraulic Press"), h.actionBar()::toString);
        assertTrue(h.runStroke(p, 200) < 200);
        assertEquals(0f, p.ext());
        assertEquals(Phase.IDLE, h.press(0, 63, 0).phase());
    }

    /** Press rules: phase order of a stroke over nothing (full stroke, hold, return), gauge on nothing, and tonsText. */
    @Test
    void phasesAndForceReading() {
        TestHost h = new TestHost();
        h.set(0, 70, 0, GarvetiaMod.PRESS);
        PressBlockEntity p = h.press(0, 70, 0);
        h.command("garvetia start 0 70 0");
        List<Phase> seen = new ArrayList<>(List.of(p.phase()));
        for (int t = 0; t < 300 && p.phase() != Phase.IDLE; t++) {
            h.tick(1);
            if (p.phase() != seen.get(seen.size() - 1)) seen.add(p.phase());
            if (p.phase() == Phase.HOLD) assertEquals(PressBlockEntity.MAX_STROKE, p.ext(), 1e-4);
        }
        assertEquals(List.of(Phase.DOWN, Phase.HOLD, Phase.UP, Phase.IDLE), seen);
        assertEquals(List.of(1L, 1L), List.of(played(h, GarvetiaMod.HISS), played(h, GarvetiaMod.CLUNK)));
        assertTrue(h.actionBar().contains("Press: 0.0 t on nothing"), h.actionBar()::toString);
        assertTrue(h.actionBar().stream().noneMatch(s -> s.startsWith("Peak")), h.actionBar()::toString);
        assertEquals("4.0", PressBlockEntity.tonsText(4.0f));
        assertEquals("10", PressBlockEntity.tonsText(10f));
        assertEquals("1\u00A0234\u00A0567", PressBlockEntity.tonsText(1234567.4f));
    }

    /** Brittle rule (mended Math.clamp fault): under a 3000 t cap the build-up runs at a 30th of the cap and glass still shatters. */
    @Test
    void brittleBuildUpUnderSmallCap() {
        float cap = GarvetiaConfig.maxTons;
        GarvetiaConfig.maxTons = 3000f;
        try {
            TestHost h = new TestHost();
            h.startPress(0, 0, Blocks.GLASS);
            h.tick(40);
            assertTrue(h.actionBar().contains("Glass burst at 2\u00A0100 t"), h.actionBar()::toString);
            assertTrue(h.level.getAllEntities().stream().anyMatch(e -> e instanceof ShardBurst s && s.source().is(Blocks.GLASS)));
        } finally {
            GarvetiaConfig.maxTons = cap;
        }
    }
}
