package garvetia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** A press at 0 64 0 over a block at 0 63 0 in the flat world. */
class CrushJobsTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.startMod("crushSpeed=0.3\n");
    }

    /** Runs one stroke on the block and returns what the level then holds of the class. */
    static <T extends Entity> List<T> crush(TestHost t, Block block, Class<T> type) {
        t.startPress(0, 0, block);
        t.runStroke(t.press(0, 64, 0), 400);
        assertEquals(PressBlockEntity.Phase.IDLE, t.press(0, 64, 0).phase());
        return t.level.getAllEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    static CrushBody body(TestHost t, Block block) {
        return crush(t, block, CrushBody.class).getFirst();
    }

    static ItemEntity drop(TestHost t) {
        return (ItemEntity) t.level.getAllEntities().stream().filter(e -> e instanceof ItemEntity).findFirst().orElseThrow();
    }

    static double meanX(CrushBody b) {
        double m = 0;
        for (int i = 0; i < b.solver.n; i++) m += b.solver.x[i * 3] / b.solver.n;
        return m;
    }

    /** An iron block is flattened and widened into a body, with the gauge in tonnes and the peak message. */
    @Test
    void plasticBlockIsFlattened() {
        TestHost t = new TestHost();
        CrushBody b = body(t, Blocks.IRON_BLOCK);
        assertSame(Blocks.IRON_BLOCK, b.source().getBlock());
        assertTrue(b.fullBounds().maxY < 63.8 && b.bounds[3] - b.bounds[0] > 1.2 && b.bounds[5] - b.bounds[2] > 1.2, b.fullBounds().toString());
        List<String> bar = t.actionBar();
        assertTrue(bar.stream().anyMatch(s -> s.matches("Press: [1-9][0-9\u00a0]* t on Iron Block")), bar.toString());
        assertEquals("Peak force: " + PressBlockEntity.tonsText(t.press(0, 64, 0).peakTons()) + " t", bar.getLast());
    }

    /** A squeezed wet sponge squirts water and ends the stroke as a sponge body. */
    @Test
    void wetSpongeSqueezedDry() {
        TestHost t = new TestHost();
        CrushBody b = body(t, Blocks.WET_SPONGE);
        assertTrue(t.level.particles.stream().anyMatch(p -> p.options() == ParticleTypes.SPLASH));
        assertSame(Blocks.SPONGE, b.source().getBlock());
    }

    /** A resting slime body is woken and pushed away by a TNT blast beside it, then up and outward by explosion damage. */
    @Test
    void gelPushedByExplosions() {
        TestHost t = new TestHost();
        CrushBody b = body(t, Blocks.SLIME_BLOCK);
        assertEquals(CrushMaterial.Kind.GEL, b.material().kind);
        for (int i = 0; i < 100 && !b.sleeping; i++) t.tick(1);
        assertTrue(b.sleeping);
        double x0 = meanX(b);
        PrimedTnt tnt = new PrimedTnt(t.level, b.ox + b.bounds[3] + 1.5, 63, 0.5, null);
        tnt.setFuse(1);
        t.level.addFreshEntity(tnt);
        t.tick(1);
        assertFalse(b.sleeping);
        t.tick(4);
        assertTrue(meanX(b) < x0 - 0.03, meanX(b) + " vs " + x0);
        for (int i = 0; i < 300 && !b.sleeping; i++) t.tick(1);
        assertTrue(b.sleeping);
        float[] s = b.bounds.clone();
        assertTrue(b.hurtServer(t.level, new DamageSource(DamageType.EXPLOSION, null), 20));
        assertFalse(b.sleeping);
        t.tick(3);
        assertTrue(b.bounds[4] > s[4] + 0.5 && b.bounds[3] - b.bounds[0] > s[3] - s[0] + 0.2, java.util.Arrays.toString(b.bounds));
    }

    /** A diamond block bursts into shards and 9 diamonds at its strength, said on the action bar. */
    @Test
    void brittleBlockBursts() {
        TestHost t = new TestHost();
        ShardBurst burst = crush(t, Blocks.DIAMOND_BLOCK, ShardBurst.class).getFirst();
        assertSame(Blocks.DIAMOND_BLOCK, burst.source().getBlock());
        assertEquals(22, burst.count());
        assertTrue(t.level.getBlockState(new net.minecraft.core.BlockPos(0, 63, 0)).isAir());
        ItemEntity drop = drop(t);
        assertEquals(Items.DIAMOND, drop.getItem().getItem());
        assertEquals(9, drop.getItem().getCount());
        List<String> bar = t.actionBar();
        Matcher m = Pattern.compile("Diamond Block burst at ([0-9\u00a0]+) t").matcher(String.join("\n", bar));
        assertTrue(m.find(), bar.toString());
        float burstTons = Float.parseFloat(m.group(1).replace("\u00a0", ""));
        assertEquals(40_789, burstTons, 1_100);
        assertTrue(t.press(0, 64, 0).peakTons() >= burstTons - 1, "peak " + t.press(0, 64, 0).peakTons() + " below the burst force " + burstTons);
    }

    /** An attack breaks a body up into its drops, with its break sound and block particles. */
    @Test
    void attackBreaksBody() {
        TestHost t = new TestHost();
        CrushBody b = body(t, Blocks.IRON_BLOCK);
        t.level.sounds.clear();
        t.level.particles.clear();
        t.player.attack(b);
        assertTrue(b.isRemoved());
        ItemEntity drop = drop(t);
        assertEquals(Blocks.IRON_BLOCK.asItem(), drop.getItem().getItem());
        assertEquals(1, drop.getItem().getCount());
        assertEquals(Blocks.IRON_BLOCK.defaultBlockState().getSoundType().getBreakSound(), t.level.sounds.getFirst().event());
        assertEquals(Blocks.IRON_BLOCK, ((BlockParticleOption) t.level.particles.getFirst().options()).state().getBlock());
    }

    /** A body saved and loaded with the world keeps its particles and shape. */
    @Test
    void bodySurvivesReload() {
        TestHost t = new TestHost();
        CrushBody b = body(t, Blocks.CLAY);
        t.reload();
        t.tick(2);
        CrushBody c = (CrushBody) t.level.getAllEntities().stream().filter(e -> e instanceof CrushBody).findFirst().orElseThrow();
        assertNotSame(b, c);
        assertSame(Blocks.CLAY, c.source().getBlock());
        assertEquals(b.particleCount(), c.particleCount());
        assertArrayEquals(b.bounds, c.bounds, 1e-3f);
    }
}
