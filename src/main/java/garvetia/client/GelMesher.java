package garvetia.client;

import java.util.Arrays;

/**
 * Turns a body's particle positions into a single seamless jelly surface: splat the particles into
 * a scalar density grid, extract its iso-surface, and shade it like gel.
 *
 * <p>Each grid cell containing a sign change gets one vertex placed on the iso-level inside it, and
 * every grid edge that changes sign emits one quad joining the four cells around it. Quad winding
 * follows which side of the edge is inside, so faces point outward.
 *
 * <p>The splat kernel is the uniform cubic B-spline {@link #cubic}. The field is then smoothed, and
 * where a floor query is given, columns whose surface sits near a floor are filled down to it
 * ({@link #touchFloor}).
 */
public final class GelMesher {
  static final float ISO = 0.5f;
  /**
   * This is the upper bound on grid nodes; build() coarsens the spacing until the grid fits.
   */
  static final int MAX_NODES = 2_500_000;
  // Number of smoothing passes over the splat field before contouring.
  static final int SMOOTH_PASSES = 2;
  // Largest gap below a column's surface at which the floor query still counts as contact.
  static final float MAX_CONTACT_GAP = 0.15f;

  /** Support below the soft body. Parameters are world block coordinates; returns {@code NaN} if
   *  no support lies within {@code maxGap}. */
  public interface FloorQuery {
    float floorBelow(float x, float y, float z, float maxGap);
  }

  /** Result of the most recent build. Arrays are reused and may be longer than the data. */
  public static final class Mesh {
    // Vertex layout: position(3) normal(3) uv(2) ao(1).
    public static final int STRIDE = 9;
    public float[] v = new float[0];
    public int[] light = new int[0];
    public int quads;
    /** Mean normal spread over the quads; 0 when every quad's vertex normals agree. */
    public float roughness;
  }

  // Scratch buffers, grown on demand and reused between builds.
  private float[] dens = new float[0];
  private float[] raw = new float[0];
  private float[] rx = new float[0];
  private float[] ry = new float[0];
  private float[] rz = new float[0];
  private float[] tmp = new float[0];
  private int[] cellVert = new int[0];
  private float[] vp = new float[0];

  private static final int VP = 10; // x y z | nx ny nz | surf0 surf1 surf2 | ao

  // field geometry, set by build() and read by the helpers
  private float h;
  private int nx;
  private int ny;
  private int nz;
  private float gx0;
  private float gy0;
  private float gz0;

  // Density of a fully covered node at the current grid spacing; iso level and AO are relative to it.
  private float inside;

  /**
   * Mesh the body.
   *
   * @param pos particle positions (world)
   * @param count particle count
   * @param surf per-particle orientation vectors, accumulated onto the grid with the density
   * @param spacing the body's particle rest spacing, used as the grid spacing. If the grid would
   *               exceed {@link #MAX_NODES}, the spacing is coarsened until it fits.
   * @param floor optional floor contact query
   * @param out receives the mesh; arrays are reused, don't hold them across builds
   */
  public void build(float[] pos, int count, float[] surf, float spacing, FloorQuery floor, Mesh out) {
    out.quads = 0;
    // There is nothing to mesh, and quads is already 0, so the renderer draws nothing.
    if (count == 0) {
      out.roughness = 0f;
      return;
    }

    float minx = Float.MAX_VALUE, miny = Float.MAX_VALUE, minz = Float.MAX_VALUE;
    float maxx = -Float.MAX_VALUE, maxy = -Float.MAX_VALUE, maxz = -Float.MAX_VALUE;
    for (int i = 0; i < count; i++) {
      float x = pos[i * 3], y = pos[i * 3 + 1], z = pos[i * 3 + 2];
      if (x < minx) minx = x;
      if (y < miny) miny = y;
      if (z < minz) minz = z;
      if (x > maxx) maxx = x;
      if (y > maxy) maxy = y;
      if (z > maxz) maxz = z;
    }

    // A larger body needs more nodes; coarsen the grid instead of refusing, so only the shape gets
    // blockier.
    float h = spacing;
    while (true) {
      // The origin is snapped to a multiple of h with a four-node margin. Together with the +5 on
      // the extents, this keeps every splat write (floor - 1 to floor + 2 per axis) inside the
      // grid, with spare nodes for smoothing to spread into.
      gx0 = (float) Math.floor(minx / h) * h - 4f * h;
      gy0 = (float) Math.floor(miny / h) * h - 4f * h;
      gz0 = (float) Math.floor(minz / h) * h - 4f * h;
      nx = (int) Math.ceil((maxx - gx0) / h) + 5;
      ny = (int) Math.ceil((maxy - gy0) / h) + 5;
      nz = (int) Math.ceil((maxz - gz0) / h) + 5;
      // The product is taken in long so that a huge body cannot overflow int before the
      // comparison. Once this passes, nx * ny * nz fits in int.
      if ((long) nx * ny * nz <= MAX_NODES) {
        break;
      }
      // Each step cuts the node count by about 1.5^3, roughly 3.4.
      h *= 1.5f;
    }
    this.h = h;
    // Each particle adds a total weight of 1, and at grid spacing h there are (h / spacing)^3
    // particles per node. For example, h = 1.5 * spacing gives 3.375, and the iso level used below
    // is half of that.
    inside = (float) Math.pow(h / spacing, 3);
    int cells = nx * ny * nz;
    if (dens.length < cells) {
      // The 25% headroom stops slightly larger bodies from reallocating on every build. All seven
      // buffers are sized together, so checking dens alone is enough.
      int grow = cells + cells / 4;
      dens = new float[grow];
      raw = new float[grow];
      rx = new float[grow];
      ry = new float[grow];
      rz = new float[grow];
      tmp = new float[grow];
      cellVert = new int[grow];
    }
    // Only the first cells entries are cleared. raw and tmp are overwritten by array copies, and
    // cellVert is reset in vertices().
    Arrays.fill(dens, 0, cells, 0f);
    Arrays.fill(rx, 0, cells, 0f);
    Arrays.fill(ry, 0, cells, 0f);
    Arrays.fill(rz, 0, cells, 0f);

    splat(pos, count, surf);
    if (floor != null) {
      // The floor fill runs before the copy to raw and before smoothing, so filled nodes count
      // both in the surface and in the orientation weights.
      touchFloor(floor, inside * ISO);
    }
    // Keep the unsmoothed field; it weights the averaged orientation in vertices().
    System.arraycopy(dens, 0, raw, 0, cells);
    for (int pass = 0; pass < SMOOTH_PASSES; pass++) {
      smooth(dens);
    }
    vertices(inside * ISO);
    quads(inside * ISO, out);
  }

  /** Uniform cubic B-spline basis weight at distance d (in nodes). Support is [-2,2]; the weights for
   *  d0, d0+1, d0+2, d0+3 sum to 1 for any fractional offset, so total mass does not depend on where
   *  a particle sits inside its cell. */
  private static float cubic(float d) {
    float a = Math.abs(d);
    if (a < 1f) {
      // At d = 0 the weight is 2/3 and at d = ±1 it is 1/6, and 1/6 + 2/3 + 1/6 = 1.
      return 2f / 3f - a * a + 0.5f * a * a * a;
    }
    if (a < 2f) {
      float t = 2f - a;
      return t * t * t / 6f;
    }
    return 0f;
  }

  private void splat(float[] pos, int count, float[] surf) {
    final float inv = 1f / h;
    final int sx = ny * nz;
    final int sy = nz;
    float[] wx = new float[4];
    float[] wy = new float[4];
    float[] wz = new float[4];

    for (int i = 0; i < count; i++) {
      float fx = (pos[i * 3] - gx0) * inv;
      float fy = (pos[i * 3 + 1] - gy0) * inv;
      float fz = (pos[i * 3 + 2] - gz0) * inv;
      // Four-node support, starting one node below the particle's floored grid coordinate.
      int bx = (int) Math.floor(fx) - 1;
      int by = (int) Math.floor(fy) - 1;
      int bz = (int) Math.floor(fz) - 1;
      for (int i2 = 0; i2 < 4; i2++) {
        // fx - (bx + i2) lies in [1,2), [0,1), [-1,0) and [-2,-1) for the four nodes, all inside
        // the kernel support.
        wx[i2] = cubic(fx - (bx + i2));
        wy[i2] = cubic(fy - (by + i2));
        wz[i2] = cubic(fz - (bz + i2));
      }
      float svx = surf[i * 3], svy = surf[i * 3 + 1], svz = surf[i * 3 + 2];
      // The orientation is accumulated with the same weights as the density.
      for (int a = 0; a < 4; a++) {
        for (int b = 0; b < 4; b++) {
          float wxy = wx[a] * wy[b];
          // The node index is (x * ny + y) * nz + z, the layout every method here shares.
          int base = (bx + a) * sx + (by + b) * sy + bz;
          for (int c = 0; c < 4; c++) {
            float w = wxy * wz[c];
            int node = base + c;
            dens[node] += w;
            rx[node] += w * svx;
            ry[node] += w * svy;
            rz[node] += w * svz;
          }
        }
      }
    }

  }

  /** One separable [1/4, 1/2, 1/4] pass along each axis; neighbours outside the grid count as zero. */
  private void smooth(float[] field) {
    final int sx = ny * nz;
    final int sy = nz;
    int cells = nx * ny * nz;
    System.arraycopy(field, 0, tmp, 0, cells);
    // z: unit stride, so each column is contiguous.
    for (int col = 0; col < nx * ny; col++) {
      int i = col * nz;
      // A column end has only one neighbour, and the missing one counts as zero, so mass leaks out
      // at grid edges.
      field[i] = 0.5f * tmp[i] + 0.25f * tmp[i + 1];
      for (int z = 1; z < nz - 1; z++) {
        field[i + z] = 0.5f * tmp[i + z] + 0.25f * (tmp[i + z - 1] + tmp[i + z + 1]);
      }
      int e = i + nz - 1;
      field[e] = 0.5f * tmp[e] + 0.25f * tmp[e - 1];
    }
    // y and x are strided.
    System.arraycopy(field, 0, tmp, 0, cells);
    for (int x = 0; x < nx; x++) {
      for (int y = 0; y < ny; y++) {
        int base = x * sx + y * sy;
        boolean lo = y > 0, hi = y < ny - 1;
        for (int z = 0; z < nz; z++) {
          int i = base + z;
          field[i] = 0.5f * tmp[i]
              + 0.25f * ((lo ? tmp[i - sy] : 0f) + (hi ? tmp[i + sy] : 0f));
        }
      }
    }
    System.arraycopy(field, 0, tmp, 0, cells);
    for (int x = 0; x < nx; x++) {
      boolean lo = x > 0, hi = x < nx - 1;
      // For a fixed x, the ny * nz nodes form one contiguous slab.
      for (int i = 0; i < sx; i++) {
        int idx = x * sx + i;
        field[idx] = 0.5f * tmp[idx]
            + 0.25f * ((lo ? tmp[idx - sx] : 0f) + (hi ? tmp[idx + sx] : 0f));
      }
    }
  }

  /** For each column, find the lowest node above {@code fill}; if the floor query finds support
   *  within {@link #MAX_CONTACT_GAP} there, copy the densest of the next few nodes up down to just
   *  below the floor, so the surface meets the floor. */
  private void touchFloor(FloorQuery floor, float fill) {
    final int sx = ny * nz;
    final int sy = nz;
    for (int x = 0; x < nx; x++) {
      for (int z = 0; z < nz; z++) {
        int base = x * sx + z;
        // lowest node in this column above the fill level
        int above = -1;
        for (int y = 0; y < ny; y++) {
          if (dens[base + y * sy] > fill) {
            above = y;
            break;
          }
        }
        if (above < 0) {
          continue;
        }
        // The query is made at the world position of the column's lowest node above the fill
        // level.
        float floorBelow = floor.floorBelow(
            gx0 + x * h, gy0 + above * h, gz0 + z * h, MAX_CONTACT_GAP);
        if (Float.isNaN(floorBelow)) {
          continue;
        }
        // densest of this node and up to three above it
        int vertical = base + above * sy;
        int cap = vertical;
        for (int y = above + 1; y <= Math.min(ny - 1, above + 3); y++) {
          if (dens[base + y * sy] > dens[cap]) {
            cap = base + y * sy;
          }
        }

        // Filling goes down to one node below the floor, clamped to the grid. For example,
        // floorBelow - gy0 = 2.3h gives node 1.
        int floorY = Math.max(0, (int) Math.floor((floorBelow - gy0) / h) - 1);
        float lifted = dens[cap];
        for (int y = above - 1; y >= floorY; y--) {
          int i = base + y * sy;
          // Nodes are only raised, never lowered, and their orientation is copied from the same
          // cap node.
          if (dens[i] >= lifted) {
            continue;
          }
          dens[i] = lifted;
          rx[i] = rx[cap];
          ry[i] = ry[cap];
          rz[i] = rz[cap];
        }
      }
    }
  }

  private float density(int x, int y, int z) {
    if (x < 0 || y < 0 || z < 0 || x >= nx || y >= ny || z >= nz) {
      return 0f;
    }
    return dens[(x * ny + y) * nz + z];
  }

  /** Trilinear density at a world point; off-grid reads as empty space. */
  private float sample(float px, float py, float pz) {
    float fx = (px - gx0) / h, fy = (py - gy0) / h, fz = (pz - gz0) / h;
    int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy), z0 = (int) Math.floor(fz);
    float tx = fx - x0, ty = fy - y0, tz = fz - z0;
    // x0 + 1 and its neighbours may lie off the grid. density() returns 0 there, so samples near
    // the border fade toward empty.
    float c00 = density(x0, y0, z0) * (1f - tx) + density(x0 + 1, y0, z0) * tx;
    float c10 = density(x0, y0 + 1, z0) * (1f - tx) + density(x0 + 1, y0 + 1, z0) * tx;
    float c01 = density(x0, y0, z0 + 1) * (1f - tx) + density(x0 + 1, y0, z0 + 1) * tx;
    float c11 = density(x0, y0 + 1, z0 + 1) * (1f - tx) + density(x0 + 1, y0 + 1, z0 + 1) * tx;
    return (c00 * (1f - ty) + c10 * ty) * (1f - tz) + (c01 * (1f - ty) + c11 * ty) * tz;
  }

  private void vertices(float iso) {
    // -1 marks a cell without a vertex, and quads() skips any edge that touches one.
    Arrays.fill(cellVert, 0, nx * ny * nz, -1);
    int n = 0;
    float[] co = new float[8];
    // Cells stop at n - 2 because each one reads corners at +1 on every axis.
    for (int x = 0; x < nx - 1; x++) {
      for (int y = 0; y < ny - 1; y++) {
        for (int z = 0; z < nz - 1; z++) {
          int mask = 0;
          float a0 = 0f, a1 = 0f, a2 = 0f, a3 = 0f;
          for (int c = 0; c < 8; c++) {
            int dx = c & 1, dy = (c >> 1) & 1, dz = (c >> 2) & 1;
            int cell = ((x + dx) * ny + (y + dy)) * nz + (z + dz);
            co[c] = dens[cell];
            if (co[c] > iso) {
              mask |= 1 << c;
            }
            a0 += rx[cell];
            a1 += ry[cell];
            a2 += rz[cell];
            // the raw density normalizes the summed orientation below
            a3 += raw[cell];
          }
          if (mask == 0 || mask == 255) {
            continue; // entirely in or out — no surface crosses this cell
          }

          // The orientation sum is divided by the summed raw density. Where that sum is near zero,
          // it is left as the plain sum.
          if (a3 > 1e-6f) {
            a0 /= a3;
            a1 /= a3;
            a2 /= a3;
          }
          // Place the cell's vertex at the mean of the iso crossings on its sign-changing edges.
          float sx = 0f, sy = 0f, sz = 0f;
          int crossings = 0;
          for (int e = 0; e < 12; e++) {
            int a = EDGES[e * 2], b = EDGES[e * 2 + 1];
            if (((mask >> a) & 1) == ((mask >> b) & 1)) {
              continue;
            }
            // One corner is above iso and the other is not, so the denominator is nonzero and t
            // lies in [0, 1].
            float t = (iso - co[a]) / (co[b] - co[a]);
            sx += (a & 1) + t * ((b & 1) - (a & 1));
            sy += ((a >> 1) & 1) + t * (((b >> 1) & 1) - ((a >> 1) & 1));
            sz += ((a >> 2) & 1) + t * (((b >> 2) & 1) - ((a >> 2) & 1));
            crossings++;
          }
          // A mixed mask always has at least one edge whose corners differ, so crossings is never
          // zero.
          sx /= crossings;
          sy /= crossings;
          sz /= crossings;

          // Normal: central-difference gradient at the corners, trilinearly weighted at the vertex.
          float ax = 0f, ay = 0f, az = 0f;
          for (int c = 0; c < 8; c++) {
            int dx = c & 1, dy = (c >> 1) & 1, dz = (c >> 2) & 1;
            float w = (dx == 1 ? sx : 1f - sx)
                * (dy == 1 ? sy : 1f - sy)
                * (dz == 1 ? sz : 1f - sz);
            ax += w * (density(x + dx + 1, y + dy, z + dz) - density(x + dx - 1, y + dy, z + dz));
            ay += w * (density(x + dx, y + dy + 1, z + dz) - density(x + dx, y + dy - 1, z + dz));
            az += w * (density(x + dx, y + dy, z + dz + 1) - density(x + dx, y + dy, z + dz - 1));
          }
          float alen = (float) Math.sqrt(ax * ax + ay * ay + az * az);
          if (alen < 1e-8f) {
            ay = -1f; alen = 1f; // flat field: fall back to an upward normal
          }

          float wx = gx0 + (x + sx) * h, wy = gy0 + (y + sy) * h, wz = gz0 + (z + sz) * h;
          // Density grows inward, so the outward normal is the negated gradient.
          float axOpt = -ax / alen, ayOpt = -ay / alen, azOpt = -az / alen;
          // AO: density sampled a little inside the surface, relative to a fully covered node.
          float probe = 0.5f * (sample(wx - axOpt * 0.08f, wy - ayOpt * 0.08f, wz - azOpt * 0.08f)
              + sample(wx - axOpt * 0.2f, wy - ayOpt * 0.2f, wz - azOpt * 0.2f));

          if (vp.length < (n + 1) * VP) {
            // The buffer doubles in size, starting with room for 1024 vertices.
            vp = Arrays.copyOf(vp, Math.max(VP * 1024, vp.length * 2));
          }
          int i = n * VP;
          vp[i] = wx;
          vp[i + 1] = wy;
          vp[i + 2] = wz;
          vp[i + 3] = axOpt;
          vp[i + 4] = ayOpt;
          vp[i + 5] = azOpt;
          vp[i + 6] = a0;
          vp[i + 7] = a1;
          vp[i + 8] = a2;
          // A probe at or above the density of a fully covered node gives 1, and clamping keeps ao
          // in [0, 1].
          vp[i + 9] = Math.clamp(probe / inside, 0f, 1f);
          cellVert[(x * ny + y) * nz + z] = n++;
        }
      }
    }
  }

  // Cube corners as bit triples (0..7) and the 12 edges as corner pairs.
  private static final int[] EDGES = {
      0, 1, 2, 3, 4, 5, 6, 7, // x-axis edges: corner c -> c + 1
      0, 2, 1, 3, 4, 6, 5, 7, // y-axis edges: +2
      0, 4, 1, 5, 2, 6, 3, 7  // z-axis edges: +4
  };

  private void quads(float iso, Mesh out) {
    int n = 0;
    float[] o = out.v;
    final int sx = ny * nz, sy = nz, sz = 1;
    final int[] stride = {sx, sy, sz};
    double resultant = 0.0;
    // Each sign-changing grid edge joins the four dual vertices of the cells around it.
    for (int x = 1; x < nx - 1; x++) {
      for (int y = 1; y < ny - 1; y++) {
        for (int z = 1; z < nz - 1; z++) {
          int c = (x * ny + y) * nz + z;
          boolean in = dens[c] > iso;
          for (int axis = 0; axis < 3; axis++) {
            if (in == (dens[c + stride[axis]] > iso)) {
              continue;
            }
            // The two axes spanning the edge's cell face.
            int u = (axis + 1) % 3, v = (axis + 2) % 3;
            // the four cells surrounding this edge
            int i0 = c;
            int i1 = c - stride[v];
            int i2 = c - stride[u] - stride[v];
            int i3 = c - stride[u];
            // Skip the edge unless all four cells carry a vertex.
            int va = cellVert[i0];
            int vb = cellVert[i1];
            int vc = cellVert[i2];
            int vd = cellVert[i3];
            if (va < 0 || vb < 0 || vc < 0 || vd < 0) {
              continue;
            }
            // The buffer doubles in size, with room for at least 4096 quads.
            if (o.length < (n + 1) * 4 * Mesh.STRIDE) {
              o = Arrays.copyOf(o, Math.max(Mesh.STRIDE * 4096, o.length * 2));
            }
            int q = n * 4 * Mesh.STRIDE;
            // winding flips with which side of the edge is inside
            if (in) {
              q = put(o, q, vc, axis);
              q = put(o, q, vb, axis);
              q = put(o, q, va, axis);
              put(o, q, vd, axis);
            } else {
              q = put(o, q, vc, axis);
              q = put(o, q, vd, axis);
              q = put(o, q, va, axis);
              put(o, q, vb, axis);
            }
            resultant += spread(vc, vb, va, vd);
            n++;
          }
        }
      }
    }
    out.v = o;
    out.quads = n;
    // Roughness is zero when no quads were built.
    out.roughness = n > 0 ? (float) (resultant / n) : 0f;
  }

  /** One minus the length of the mean of a quad's four vertex normals: 0 when they agree, larger
   *  as they diverge. */
  private float spread(int a, int b, int c, int d) {
    float sx = vp[a * VP + 3] + vp[b * VP + 3] + vp[c * VP + 3] + vp[d * VP + 3];
    float sy = vp[a * VP + 4] + vp[b * VP + 4] + vp[c * VP + 4] + vp[d * VP + 4];
    float sz = vp[a * VP + 5] + vp[b * VP + 5] + vp[c * VP + 5] + vp[d * VP + 5];
    // Each normal has unit length, so the result lies in [0, 1]. It is 0 for four equal normals
    // and 1 when they cancel out.
    return 1f - (float) Math.sqrt(sx * sx + sy * sy + sz * sz) / 4f;
  }

  private int put(float[] o, int q, int vertex, int axis) {
    int s = vertex * VP;
    o[q] = vp[s];
    o[q + 1] = vp[s + 1];
    o[q + 2] = vp[s + 2];
    o[q + 3] = vp[s + 3];
    o[q + 4] = vp[s + 4];
    o[q + 5] = vp[s + 5];
    // Texture coordinates: the orientation projected onto the plane of the quad's face.
    float tx = vp[s + 6], ty = vp[s + 7], tz = vp[s + 8];
    // The uv takes the two orientation components that lie in the face plane. An x edge's face
    // spans y and z, so axis 0 uses z and -y.
    switch (axis) {
      case 0 -> {
        o[q + 6] = tz;
        o[q + 7] = -ty;
      }
      case 1 -> {
        o[q + 6] = tx;
        o[q + 7] = tz;
      }
      default -> {
        o[q + 6] = tx;
        o[q + 7] = -ty;
      }
    }
    o[q + 8] = vp[s + 9]; // ao
    // Returns the offset of the next vertex.
    return q + Mesh.STRIDE;
  }
}
