/*
 * Stores axis-aligned boxes and sorts them into a grid of unit cells, so a point query tests only
 * the boxes touching one cell. Callers run begin, then addBox once per box, then finish, which
 * groups the recorded cell-box pairs into per-cell lists. The queries read those lists, so they
 * see only boxes added before the last finish. Each box is six floats in one flat array, min
 * corner then max corner.
 */
package garvetia.sim;

import java.util.Arrays;

/** Axis-aligned boxes bucketed into a grid of unit cells for fast point queries. */
public final class StaticWorld {
  public static final byte STICKY = 1;

  /**
   * These are the grid's origin cell and its cell count per axis, counting both ends, so a range
   * of 0..3 gives 4.
   */
  int x0, y0, z0, sx, sy, sz;
  private int[] cellStart = new int[1], cellBoxes = new int[64];
  float[] box = new float[12 * 16];
  byte[] flags = new byte[16 * 2];
  int count;
  /**
   * Each entry records one cell that a box overlaps; addBox fills these and finish groups them by
   * cell.
   */
  private int[] pairCell = new int[64], pairBox = new int[64];
  private int pairs;

  public void begin(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    x0 = minX;
    y0 = minY;
    z0 = minZ;
    sx = maxX - minX + 1;
    sy = maxY - minY + 1;
    sz = maxZ - minZ + 1;
    count = pairs = 0;
  }

  public int minX() {
    return x0;
  }

  public int minY() {
    return y0;
  }

  public int minZ() {
    return z0;
  }

  public int maxX() {
    return x0 + sx - 1;
  }

  public int maxY() {
    return y0 + sy - 1;
  }

  public int maxZ() {
    return z0 + sz - 1;
  }

  public void addBox(float ax, float ay, float az, float bx, float by, float bz, byte flag) {
    if (count == flags.length) {
      // A box takes six floats, so growing box to 12 * count leaves room for the 2 * count boxes
      // that flags can now hold.
      box = Arrays.copyOf(box, count * 12);
      flags = Arrays.copyOf(flags, count * 2);
    }
    int idx = count++;
    box[idx * 6] = ax;
    box[idx * 6 + 1] = ay;
    box[idx * 6 + 2] = az;
    box[idx * 6 + 3] = bx;
    box[idx * 6 + 4] = by;
    box[idx * 6 + 5] = bz;
    flags[idx] = flag;
    // The covered cells run from floor(min) to ceil(max) - 1, clipped to the grid, so x from 1.5
    // to 3.0 covers cells 1 and 2. A box wholly outside the grid gets no pairs and is never found.
    int mx0 = Math.max(x0, (int) Math.floor(ax)), mx1 = Math.min(x0 + sx - 1, (int) Math.ceil(bx) - 1);
    int my0 = Math.max(y0, (int) Math.floor(ay)), my1 = Math.min(y0 + sy - 1, (int) Math.ceil(by) - 1);
    int mz0 = Math.max(z0, (int) Math.floor(az)), mz1 = Math.min(z0 + sz - 1, (int) Math.ceil(bz) - 1);
    for (int x = mx0; x <= mx1; x++)
      for (int y = my0; y <= my1; y++)
        for (int z = mz0; z <= mz1; z++) {
          if (pairs == pairCell.length) {
            pairCell = Arrays.copyOf(pairCell, pairs * 2);
            pairBox = Arrays.copyOf(pairBox, pairs * 2);
          }
          // The cell index has z varying fastest, the same layout find and cellHasBoxes use.
          pairCell[pairs] = ((x - x0) * sy + (y - y0)) * sz + z - z0;
          pairBox[pairs] = idx;
          pairs++;
        }
  }

  public void finish() {
    int cells = sx * sy * sz;
    if (cellStart.length < cells + 1) cellStart = new int[cells + 1];
    Arrays.fill(cellStart, 0, cells + 1, 0);
    // Each count goes one slot ahead, so after the prefix sum a cell's list starts at cellStart[c]
    // and ends before cellStart[c + 1].
    for (int i = 0; i < pairs; i++) cellStart[pairCell[i] + 1]++;
    for (int i = 0; i < cells; i++) cellStart[i + 1] += cellStart[i];
    if (cellBoxes.length < pairs) cellBoxes = new int[Math.max(pairs, cellBoxes.length * 2)];
    int[] cursor = Arrays.copyOf(cellStart, cells);
    // Scattering in pair order keeps each cell's boxes in insertion order, so find returns the
    // lowest-index box that contains the point.
    for (int i = 0; i < pairs; i++) cellBoxes[cursor[pairCell[i]]++] = pairBox[i];
  }

  /** Returns the index of a box whose open interior contains the point, or -1. */
  public int find(float x, float y, float z) {
    int cx = (int) Math.floor(x) - x0, cy = (int) Math.floor(y) - y0, cz = (int) Math.floor(z) - z0;
    if (cx < 0 || cy < 0 || cz < 0 || cx >= sx || cy >= sy || cz >= sz) return -1;
    int cell = (cx * sy + cy) * sz + cz;
    for (int i = cellStart[cell], e = cellStart[cell + 1]; i < e; i++) {
      int b = cellBoxes[i] * 6;
      // The comparisons are strict, so a point lying exactly on a face counts as outside.
      if (x > box[b] && x < box[b + 3] && y > box[b + 1] && y < box[b + 4] && z > box[b + 2] && z < box[b + 5])
        return cellBoxes[i];
    }
    return -1;
  }

  public boolean solid(float x, float y, float z) {
    return find(x, y, z) >= 0;
  }

  public boolean cellHasBoxes(int x, int y, int z) {
    x -= x0;
    y -= y0;
    z -= z0;
    if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) return false;
    int cell = (x * sy + y) * sz + z;
    return cellStart[cell + 1] > cellStart[cell];
  }

  public boolean thinBox(int id, float eps) {
    int b = id * 6;
    return box[b + 3] - box[b] < eps || box[b + 4] - box[b + 1] < eps || box[b + 5] - box[b + 2] < eps;
  }

  public int boxCount() {
    return count;
  }

  /**
   * Pushes a point lying inside a box out through the nearest face whose outside is free; if no face is free,
   * steps up over the box, at most three times. Returns the face 0..5, -1 if the point is not inside a box,
   * or 6 if no exit was found.
   */
  public int pushOut(float[] p, int at) {
    float x = p[at], y = p[at + 1], z = p[at + 2];
    int id = find(x, y, z);
    if (id < 0) return -1;
    for (int hop = 0; hop < 3; hop++) {
      int b = id * 6;
      // The distances follow face order: 0 min x, 1 max x, 2 min y, 3 max y, 4 min z, 5 max z.
      float[] d = {x - box[b], box[b + 3] - x, y - box[b + 1], box[b + 4] - y, z - box[b + 2], box[b + 5] - z};
      int face = -1;
      float best = Float.MAX_VALUE;
      for (int i = 0; i < 6; i++) {
        // A face wins only if it is nearer than the best so far and the spot 0.001 past it is
        // free; on a tie the lower face wins. With x at 0.2 in a box spanning 0 to 1, face 0 (0.2)
        // beats face 1 (0.8) when its outside is free.
        if (d[i] >= best) continue;
        float tx = x, ty = y, tz = z;
        switch (i) {
          case 0 -> tx = box[b] - 0.001f;
          case 1 -> tx = box[b + 3] + 0.001f;
          case 2 -> ty = box[b + 1] - 0.001f;
          case 3 -> ty = box[b + 4] + 0.001f;
          case 4 -> tz = box[b + 2] - 0.001f;
          default -> tz = box[b + 5] + 0.001f;
        }
        if (!solid(tx, ty, tz)) {
          best = d[i];
          face = i;
        }
      }
      if (face >= 0) {
        // The y a step-up lifted to is kept; a face below or above overwrites it.
        p[at + 1] = y;
        switch (face) {
          case 0 -> p[at] = box[b] - 0.001f;
          case 1 -> p[at] = box[b + 3] + 0.001f;
          case 2 -> p[at + 1] = box[b + 1] - 0.001f;
          case 3 -> p[at + 1] = box[b + 4] + 0.001f;
          case 4 -> p[at + 2] = box[b + 2] - 0.001f;
          default -> p[at + 2] = box[b + 5] + 0.001f;
        }
        return face;
      }
      // All faces are blocked here, so the point is lifted just above this box's top with x and z
      // kept; if that lands in another box, the next hop works on that box.
      y = box[b + 4] + 0.001f;
      id = find(x, y, z);
      if (id < 0) {
        p[at + 1] = y;
        return 3;
      }
    }
    // p is left unchanged when no exit is found.
    return 6;
  }
}
