/*
 * Checks StaticWorld's box grid: boxes are added between begin and finish over an inclusive cell
 * region, find gives the index of the box holding a point in add order or -1, cellHasBoxes tells
 * whether a box reaches a cell, and pushOut moves a point in a float array at an offset out of
 * boxes, returning a face code.
 */
package garvetia.sim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The static boxes a body collides with. */
class StaticWorldTest {
    static StaticWorld world(float[]... boxes) {
        StaticWorld w = new StaticWorld();
        // Cells -2 to 3 on each axis, both ends included.
        w.begin(-2, -2, -2, 3, 3, 3);
        for (float[] b : boxes) w.addBox(b[0], b[1], b[2], b[3], b[4], b[5], (byte) 0);
        w.finish();
        return w;
    }

    static float[] unit(int x, int y, int z) {
        return new float[] {x, y, z, x + 1, y + 1, z + 1};
    }

    /** find, solid and cellHasBoxes: open interiors, partial boxes, cells a box spans, boxes clipped to the grid, 72 boxes. */
    @Test
    void queries() {
        StaticWorld w = world(unit(0, 0, 0), new float[] {1, 1, 1, 3, 1.5f, 2}, new float[] {-9, 2, 0, 9, 3, 1});
        assertEquals(0, w.find(0.5f, 0.5f, 0.5f));
        assertEquals(1, w.find(2.5f, 1.2f, 1.5f));
        // Box 2 runs from x -9 to 9 but is clipped to the grid, so it is found at x 3.5 in cell 3
        // yet not at x -2.5, outside cell -2.
        assertEquals(2, w.find(3.5f, 2.5f, 0.5f));
        assertEquals(-1, w.find(1.5f, 1.6f, 1.5f));
        // A point on box 1's low x face is not inside it.
        assertEquals(-1, w.find(1f, 1.2f, 1.5f));
        assertEquals(-1, w.find(-2.5f, 2.5f, 0.5f));
        assertTrue(w.cellHasBoxes(2, 1, 1) && w.cellHasBoxes(-2, 2, 0) && w.cellHasBoxes(3, 2, 0));
        // Box 1 ends exactly at x 3, so it does not reach cell 3.
        assertFalse(w.cellHasBoxes(3, 1, 1) || w.cellHasBoxes(1, 2, 1) || w.cellHasBoxes(4, 2, 0));
        StaticWorld full = new StaticWorld();
        full.begin(0, 0, 0, 5, 1, 5);
        // 72 unit boxes, one per cell of the 6 by 2 by 6 region, with alternating material.
        for (int i = 0; i < 72; i++) full.addBox(i / 12, i / 6 % 2, i % 6, i / 12 + 1, i / 6 % 2 + 1, i % 6 + 1, (byte) (i & 1));
        full.finish();
        assertEquals(72, full.boxCount());
        for (int i = 0; i < 72; i++) assertEquals(i, full.find(i / 12 + 0.5f, i / 6 % 2 + 0.5f, i % 6 + 0.5f));
    }

    /** pushOut: not inside, nearest free face, a blocked face passed over, a step-up leaving the point free, no exit. */
    @Test
    void pushOut() {
        float[] p = {0.5f, 1.5f, 0.5f};
        assertEquals(-1, world(unit(0, 0, 0)).pushOut(p, 0));
        assertArrayEquals(new float[] {0.5f, 1.5f, 0.5f}, p);
        p = new float[] {9, 0.2f, 0.5f, 0.5f};
        // Offset 1 reads x, y, z after the leading 9; the nearest face, x 0, is 0.2 away, and the
        // point ends 0.001 beyond it.
        assertEquals(0, world(unit(0, 0, 0)).pushOut(p, 1));
        assertArrayEquals(new float[] {9, -0.001f, 0.5f, 0.5f}, p);
        p = new float[] {0.2f, 0.6f, 0.5f};
        // The x 0 face leads into the box at x -1, so the point leaves through the top instead.
        assertEquals(3, world(unit(0, 0, 0), unit(-1, 0, 0)).pushOut(p, 0));
        assertArrayEquals(new float[] {0.2f, 1.001f, 0.5f}, p);
        StaticWorld boxed = world(unit(0, 0, 0), unit(-1, 0, 0), unit(1, 0, 0), unit(0, -1, 0), unit(0, 0, -1), unit(0, 0, 1), unit(0, 1, 0));
        p = new float[] {0.5f, 0.5f, 0.5f};
        assertEquals(0, boxed.pushOut(p, 0));
        // Enclosed on all six sides, the point is moved past x 0 and lifted onto the neighbour's
        // top, where no box is.
        assertArrayEquals(new float[] {-0.001f, 1.001f, 0.5f}, p);
        assertFalse(boxed.solid(p[0], p[1], p[2]));
        StaticWorld column = new StaticWorld();
        column.begin(-1, -1, -1, 1, 3, 1);
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 3; y++) for (int z = -1; z <= 1; z++) column.addBox(x, y, z, x + 1, y + 1, z + 1, (byte) 0);
        column.finish();
        p = new float[] {0.5f, 0.5f, 0.5f};
        // Every cell is filled, so 6 comes back and the point is left as is.
        assertEquals(6, column.pushOut(p, 0));
        assertArrayEquals(new float[] {0.5f, 0.5f, 0.5f}, p);
    }
}
