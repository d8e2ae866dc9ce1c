/*
 * Drives the press against blocks it cannot crush at the default cap. The obsidian test ticks
 * until the press block entity is removed, counts stalled ticks at the cap and checks that the
 * press, not the load, is destroyed. The bedrock test turns pressBreaks off and follows DOWN,
 * HOLD, UP and IDLE instead.
 */
package garvetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import garvetia.PressBlockEntity.Phase;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/** A block the press cannot beat, at the default 80 000 t cap. */
class UnbeatableTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.startMod(null);
    }

    /** Obsidian stalls the press at the cap, then it breaks: explosion, shards, 4 iron ingots, message, block gone. */
    @Test
    void obsidianBreaksThePress() {
        TestHost h = new TestHost();
        PressBlockEntity p = h.startPress(0, 0, Blocks.OBSIDIAN);
        int atCap = 0;
        // The loop ends early once the press entity is removed, and 300 ticks bound the run if it
        // never breaks.
        for (int t = 0; t < 300 && !p.isRemoved(); t++) {
            h.tick(1);
            // The reading must not exceed the cap on any tick.
            assertTrue(p.tons() <= GarvetiaConfig.maxTons, "tons " + p.tons());
            // A stalled tick is one with the plate at zero extension and the reading exactly equal
            // to the cap, compared as exact floats.
            if (p.tons() == GarvetiaConfig.maxTons && p.ext() == 0f) atCap++;
        }
        // The count may fall one tick short of STALL_TICKS.
        assertTrue(atCap >= PressBlockEntity.STALL_TICKS - 1, "ticks at cap " + atCap);
        assertTrue(h.level.getBlockState(new BlockPos(0, 64, 0)).isAir());
        assertEquals(null, h.level.getBlockEntity(new BlockPos(0, 64, 0)));
        // The obsidian stays in place, because it is the press that fails.
        assertTrue(h.level.getBlockState(new BlockPos(0, 63, 0)).is(Blocks.OBSIDIAN));
        assertEquals(1, h.level.explosions.size());
        assertTrue(h.actionBar().contains("The press broke at 80\u00A0000 t"), h.actionBar()::toString);
        List<Entity> all = h.level.getAllEntities();
        // The press itself yields 16 shards and drops 4 iron ingots.
        assertTrue(all.stream().anyMatch(e -> e instanceof ShardBurst s && s.source().is(GarvetiaMod.PRESS) && s.count() == 16));
        assertTrue(all.stream().anyMatch(e -> e instanceof ItemEntity i && i.getItem().getItem() == Items.IRON_INGOT && i.getItem().getCount() == 4));
    }

    /** With pressBreaks=false, bedrock makes the press give up (message, HOLD, reading decays), then return to IDLE intact. */
    @Test
    void bedrockMakesThePressGiveUp() {
        // The flag is set in memory without reloading the file. The finally restores true, its
        // default.
        GarvetiaConfig.pressBreaks = false;
        try {
            TestHost h = new TestHost();
            PressBlockEntity p = h.startPress(0, 0, Blocks.BEDROCK);
            for (int t = 0; t < 300 && p.phase() == Phase.DOWN; t++) h.tick(1);
            assertEquals(Phase.HOLD, p.phase());
            assertTrue(h.actionBar().contains("The press gave up at 80\u00A0000 t"), h.actionBar()::toString);
            for (int t = 0; t < 100 && p.phase() == Phase.HOLD; t++) h.tick(1);
            assertEquals(Phase.UP, p.phase());
            float afterHold = p.tons();
            assertTrue(h.runStroke(p, 200) < 200);
            assertEquals(GarvetiaMod.PRESS, h.level.getBlockState(new BlockPos(0, 64, 0)).getBlock());
            assertTrue(h.level.explosions.isEmpty());
            // The reading must have decayed below a twentieth of the cap, which is 4 000 t at the
            // default 80 000 t.
            assertTrue(afterHold < GarvetiaConfig.maxTons / 20, "reading after the hold: " + afterHold);
        } finally {
            GarvetiaConfig.pressBreaks = true;
        }
    }
}
