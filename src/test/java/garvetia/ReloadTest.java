package garvetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import garvetia.PressBlockEntity.Phase;
import net.minecraft.world.level.block.Blocks;

/** A world reload (save and load) of a press and a shard burst. */
class ReloadTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.startMod(null);
    }

    /** A press saved mid-stroke comes back returning (UP) and ends IDLE; a shard burst is gone. */
    @Test
    void pressResumesAsUpAndBurstIsGone() {
        TestHost h = new TestHost();
        h.set(0, 70, 0, GarvetiaMod.PRESS);
        h.set(4, 63, 0, Blocks.GLASS);
        h.set(4, 64, 0, GarvetiaMod.PRESS);
        h.command("garvetia start 0 70 0");
        h.command("garvetia start 4 64 0");
        h.tick(30);
        PressBlockEntity p = h.press(0, 70, 0);
        float ext = p.ext();
        assertEquals(Phase.DOWN, p.phase());
        assertTrue(h.level.getAllEntities().stream().anyMatch(e -> e instanceof ShardBurst));
        h.reload();
        p = h.press(0, 70, 0);
        assertEquals(Phase.UP, p.phase());
        assertEquals(ext, p.ext());
        assertTrue(h.level.getAllEntities().stream().noneMatch(e -> e instanceof ShardBurst && !e.isRemoved()));
        assertTrue(h.runStroke(p, 200) < 200);
        assertEquals(0f, p.ext());
        assertEquals(Phase.IDLE, h.press(4, 64, 0).phase());
    }
}
