/*
 * Checks CrushMaterial classification against tables of expected values, then the level-aware
 * overload that refuses some placed blocks, then the items a crushed state drops. Each table loop
 * passes the block's name as the assertion message, so a failure names its row. The context-free
 * overload is used for the tables, so placement rules do not affect them.
 */
package garvetia;

import static garvetia.CrushMaterial.Kind.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** How CrushMaterial classifies a block and what a crushed block drops. */
class MaterialTest {
    @BeforeAll
    static void start() throws Exception {
        // Null deletes any config file before start. GarvetiaMod.PRESS is placed below, so its
        // registration must have run first.
        TestHost.startMod(null);
    }

    /**
     * Classifies the default state with no level or position, so checks on the placed block do not
     * apply.
     */
    static CrushMaterial of(Block b) {
        return CrushMaterial.of(b.defaultBlockState());
    }

    /** of(state): overrides, tags, sound types, unbreakable blocks, the hardness fallback, and when a block breaks the press. */
    @Test
    void classifiesBlocks() {
        // Each row lists the block, its expected kind, its strength and whether it breaks the
        // press.
        Object[][] rows = {
            {Blocks.IRON_BLOCK, PLASTIC, 250e6f, false}, {Blocks.NETHERITE_BLOCK, PLASTIC, 2.5e9f, true},
            {Blocks.COPPER_BLOCK, PLASTIC, 70e6f, false}, {Blocks.CLAY, PLASTIC, 150e3f, false},
            {Blocks.MUD, PLASTIC, 400e3f, false}, {Blocks.DIRT, PLASTIC, 800e3f, false},
            {Blocks.SAND, PLASTIC, 1.2e6f, false}, {Blocks.WHITE_CONCRETE_POWDER, PLASTIC, 1.2e6f, false},
            {Blocks.WHITE_WOOL, FOAM, 60e3f, false}, {Blocks.HAY_BLOCK, FOAM, 150e3f, false},
            {Blocks.MUSHROOM_STEM, FOAM, 60e3f, false}, {Blocks.SLIME_BLOCK, GEL, 2000f, false},
            {Blocks.HONEY_BLOCK, GEL, 3600f, false}, {Blocks.TNT, TNT, 0f, false},
            {Blocks.DIAMOND_BLOCK, BRITTLE, 400e6f, false}, {Blocks.GLOWSTONE, BRITTLE, 4e6f, false},
            {Blocks.GLASS, BRITTLE, 20e6f, false}, {Blocks.OAK_PLANKS, BRITTLE, 40e6f, false},
            {Blocks.STONE, BRITTLE, 90e6f, false}, {Blocks.QUARTZ_BLOCK, BRITTLE, 48e6f, false},
            {Blocks.OBSIDIAN, BRITTLE, 1e9f, true}, {Blocks.BEDROCK, BRITTLE, Float.MAX_VALUE, true},
            {Blocks.AIR, REFUSED, 0f, false}};
        for (Object[] r : rows) {
            CrushMaterial m = of((Block) r[0]);
            String name = r[0].toString();
            assertEquals(r[1], m.kind, name);
            // The tolerance is relative. For iron's 250e6 it allows 250 either way. For the rows
            // with strength 0 it is 0, so those must match exactly. For Float.MAX_VALUE it stays
            // finite.
            assertEquals((float) r[2], m.strength, (float) r[2] * 1e-6f, name);
            assertEquals(r[3], m.breaksPress, name);
            // simulated() must be true for exactly the three deformable kinds, and false for TNT,
            // BRITTLE and REFUSED.
            assertEquals(m.kind == PLASTIC || m.kind == FOAM || m.kind == GEL, m.simulated(), name);
        }
        assertTrue(of(Blocks.HONEY_BLOCK).honey && !of(Blocks.SLIME_BLOCK).honey);
        assertEquals(22, of(Blocks.DIAMOND_BLOCK).shards);
        assertEquals(30, of(Blocks.GLASS).shards);
        assertEquals(12, of(Blocks.BEDROCK).shards);
        // 25 493 equals 250e6 divided by 9806.65, within the tolerance of 1.
        assertEquals(25_493, of(Blocks.IRON_BLOCK).strengthTons(), 1);
    }

    /** of(state, level, pos): air, block entities and non-full shapes are refused; a full block keeps its kind. */
    @Test
    void refusesWhatCannotBecomeABody() {
        ServerLevel level = new ServerLevel();
        // Air, a block with a block entity and a non-full shape should each be refused. Clay
        // stands as the accepted case.
        Block[] blocks = {Blocks.AIR, GarvetiaMod.PRESS, Blocks.FARMLAND, Blocks.CLAY};
        for (int i = 0; i < blocks.length; i++) {
            BlockPos pos = new BlockPos(i, 63, 0);
            level.setBlock(pos, blocks[i].defaultBlockState(), Block.UPDATE_ALL);
            // The state is read back from the level, so the classification sees the block as
            // placed.
            BlockState s = level.getBlockState(pos);
            assertEquals(i < 3 ? REFUSED : PLASTIC, CrushMaterial.of(s, level, pos).kind, blocks[i].toString());
        }
        // Without a level, farmland classifies as PLASTIC, so its refusal above comes only from
        // the level-aware check.
        assertEquals(PLASTIC, of(Blocks.FARMLAND).kind);
    }

    /** drops: stored items, nothing for glass, sticks for wood, cobblestone, gravel, a dry sponge, the block itself, nothing without an item. */
    @Test
    void dropsFollowTheMaterial() {
        // Each row gives a block and its expected drop list as printed, count then item id.
        Object[][] rows = {
            {Blocks.DIAMOND_BLOCK, "[9 minecraft:diamond]"}, {Blocks.GLOWSTONE, "[4 minecraft:glowstone_dust]"},
            {Blocks.GLASS, "[]"}, {Blocks.OAK_PLANKS, "[4 minecraft:stick]"}, {Blocks.STONE, "[1 minecraft:cobblestone]"},
            {Blocks.OBSIDIAN, "[1 minecraft:gravel]"}, {Blocks.WET_SPONGE, "[1 minecraft:sponge]"},
            {Blocks.IRON_BLOCK, "[1 minecraft:iron_block]"}, {Blocks.AIR, "[]"}};
        for (Object[] r : rows) {
            BlockState s = ((Block) r[0]).defaultBlockState();
            // The material is passed in alongside the state, so drops depend on both.
            assertEquals(r[1], CrushMaterial.drops(s, CrushMaterial.of(s)).toString(), r[0].toString());
        }
    }
}
