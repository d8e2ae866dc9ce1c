package garvetia.client;

import java.util.Arrays;

/**
 * Deformable cube surface mesher.
 *
 * <p>The unit cube's six faces are each sampled as a grid of S x S quads. Every grid vertex is
 * bound to the block positions near its rest position; each neighbour gets a cubed distance
 * falloff weight times a linear correction {@code 1 + d * grad}, normalised so the weights sum to
 * one. Building the mesh blends the current block positions with those weights, and normals are
 * taken from the deformed grid.</p>
 */
public final class SolidMesher {
    /**
     * With S = 16 there are 17 x 17 = 289 grid points per face, 1734 vertices in all, and 6 x 256
     * = 1536 quads.
     */
    public static final int S = 16;

    /** Vertices per face at the rest pose. */
    static final int PER_FACE = (S + 1) * (S + 1);
    static final int VERTEX_COUNT = 6 * PER_FACE;

    /** Mesh output: quads as interleaved {@code x y z  nx ny nz  u v} (stride 8), plus one tint
     *  per vertex. */
    public static final class Mesh {
        public static final int STRIDE = 8;
        public float[] v = new float[0];
        public int[] color = new int[0];
        /** Packed lightmap, one int per quad. */
        public int[] light = new int[0];
        public int quads;
    }

    /**
     * Rest positions span the unit cube [0, 1]^3; block positions are expected in the same frame.
     */
    final float[] rest = new float[VERTEX_COUNT * 3];
    final float[] uv = new float[VERTEX_COUNT * 2];
    /** Per-face tint: {@link BlockFaces#color} of the face, applied to all its vertices. */
    final int[] faceColor = new int[6];
    /** Neighbour graph: per vertex, a CSR slice of (block index, weight). Weights sum to 1. */
    int[] nbStart = new int[VERTEX_COUNT + 1];
    int[] nbIdx = new int[0];
    float[] nbWeight = new float[0];
    /** Current deformed positions for this frame (scratch, reused). */
    private final float[] now = new float[VERTEX_COUNT * 3];

    public boolean bound;

    /**
     * Face f places grid point (i, j) at CORNER + DS * i/S + DT * j/S. Opposite faces swap DS and
     * DT, so cross(DS, DT) points out of the cube on all six faces, and normal() relies on that
     * order.
     */
    static final float[][] CORNER = {
        {0, 0, 0}, {0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 0, 0}, {1, 0, 0},
    };
    static final float[][] DS = {
        {1, 0, 0}, {0, 0, 1}, {0, 1, 0}, {1, 0, 0}, {0, 0, 1}, {0, 1, 0},
    };
    static final float[][] DT = {
        {0, 0, 1}, {1, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, 1, 0}, {0, 0, 1},
    };

    /**
     * Edge and corner points are duplicated per face with identical rest positions. They therefore
     * get identical weights and deform identically, which keeps the seams closed.
     */
    public SolidMesher() {
        for (int f = 0; f < 6; f++) {
            for (int i = 0; i <= S; i++) {
                for (int j = 0; j <= S; j++) {
                    int vi = f * PER_FACE + i * (S + 1) + j;
                    for (int k = 0; k < 3; k++)
                        rest[vi * 3 + k] = CORNER[f][k] + DS[f][k] * i / S + DT[f][k] * j / S;
                }
            }
        }
    }

    /** Bind the material (per-vertex UVs and face tints) and the block positions to deform
     *  against. */
    public void bind(float[] pos, int count, float boxSize, BlockFaces faces) {
        for (int f = 0; f < 6; f++) {
            faceColor[f] = faces.color(f);
            for (int vi = f * PER_FACE; vi < (f + 1) * PER_FACE; vi++) {
                faces.uv(f, rest[vi * 3], rest[vi * 3 + 1], rest[vi * 3 + 2], uv, vi * 2);
            }
        }
        bindGeometry(pos, count, boxSize);
    }

    /** Rebind the neighbour graph only, without recomputing UVs. The caller must keep
     *  uv/faceColor in sync with the material it actually shows. */
    public void bindGeometry(float[] pos, int count, float boxSize) {
        // Blocks are bucketed into a uniform grid over [-0.3, 1.3) so each vertex only scans the
        // cells within its search radius.
        final float RADIUS = 2.4f * boxSize;
        final float EXTENT = 1.6f;
        // The cell size 1.6/n is never larger than RADIUS. Example: boxSize 0.25 gives RADIUS 0.6,
        // n = 3 and cells of about 0.533.
        int n = Math.max(1, (int) Math.ceil(EXTENT / RADIUS));
        float origin = -0.3f, scale = n / EXTENT;

        int[] cellStart = new int[n * n * n + 1];
        int[] cellOf = new int[count];
        for (int b = 0; b < count; b++) {
            // Blocks outside [-0.3, 1.3) get cell -1 and are never candidates for any vertex.
            int c = cell(pos, b, origin, scale, n);
            cellOf[b] = c;
            if (c >= 0) cellStart[c + 1]++;
        }
        // Prefix sums over the counts; together with fill this is a counting sort of the blocks by
        // cell.
        for (int c = 0; c < n * n * n; c++) cellStart[c + 1] += cellStart[c];
        int[] sorted = new int[count];
        int[] fill = Arrays.copyOf(cellStart, n * n * n);
        for (int b = 0; b < count; b++) if (cellOf[b] >= 0) sorted[fill[cellOf[b]]++] = b;

        int[] idx = new int[VERTEX_COUNT * 48];
        float[] wt = new float[VERTEX_COUNT * 48];
        int top = 0;
        // At most 512 candidates are kept per vertex; further blocks in range are dropped.
        int[] cand = new int[512];
        float[] candW = new float[512];
        for (int vi = 0; vi < VERTEX_COUNT; vi++) {
            nbStart[vi] = top;
            float px = rest[vi * 3], py = rest[vi * 3 + 1], pz = rest[vi * 3 + 2];
            // Grow the radius (up to three tries) until at least 8 blocks are in range.
            int found = 0;
            float r = RADIUS;
            // The radius grows as r, 1.5r, 2.25r. The falloff always uses the radius of the last
            // try.
            for (int grow = 0; grow < 3 && found < 8; grow++, r *= 1.5f) {
                found = 0;
                float r2 = r * r;
                // With the example above, span = ceil(0.6 x 1.875) = 2 cells on each side.
                int span = (int) Math.ceil(r * scale);
                int cx = (int) Math.floor((px - origin) * scale);
                int cy = (int) Math.floor((py - origin) * scale);
                int cz = (int) Math.floor((pz - origin) * scale);
                for (int x = cx - span; x <= cx + span; x++) for (int y = cy - span; y <= cy + span; y++) for (int z = cz - span; z <= cz + span; z++) {
                    if (x < 0 || y < 0 || z < 0 || x >= n || y >= n || z >= n) continue;
                    int cell = (x * n + y) * n + z;
                    for (int k = cellStart[cell]; k < cellStart[cell + 1]; k++) {
                        int b = sorted[k];
                        float dx = pos[b * 3] - px, dy = pos[b * 3 + 1] - py, dz = pos[b * 3 + 2] - pz;
                        float d2 = dx * dx + dy * dy + dz * dz;
                        if (!(d2 >= r2) && found < cand.length) {
                            // Cubed falloff (1 - d^2/r^2)^3.
                            float w = 1 - d2 / r2;
                            cand[found] = b;
                            candW[found++] = w * w * w;
                        }
                    }
                }
            }
            if (found == 0) continue; // empty slice: build keeps the rest position
            // Each neighbour contributes its normalised falloff times a linear correction
            // 1 + d.grad, with d relative to the weighted centroid and grad solved from the
            // regularised weighted covariance; the weights still sum to one.
            double wsum = 0, cx = 0, cy = 0, cz = 0;
            for (int k = 0; k < found; k++) {
                int b = cand[k];
                wsum += candW[k];
                cx += candW[k] * pos[b * 3];
                cy += candW[k] * pos[b * 3 + 1];
                cz += candW[k] * pos[b * 3 + 2];
            }
            cx /= wsum;
            cy /= wsum;
            cz /= wsum;
            double sxx = 0, sxy = 0, sxz = 0, syy = 0, syz = 0, szz = 0;
            for (int k = 0; k < found; k++) {
                int b = cand[k];
                double w = candW[k] / wsum;
                double dx = pos[b * 3] - cx, dy = pos[b * 3 + 1] - cy, dz = pos[b * 3 + 2] - cz;
                sxx += w * dx * dx;
                sxy += w * dx * dy;
                sxz += w * dx * dz;
                syy += w * dy * dy;
                syz += w * dy * dz;
                szz += w * dz * dz;
            }
            // Regularisation keeps the covariance invertible when the neighbours are coplanar or
            // collinear.
            double eps = 0.001 * boxSize * boxSize;
            sxx += eps;
            syy += eps;
            szz += eps;
            // Cofactors of the symmetric matrix; g = inverse(cov) * (p - c) is formed as adj * r /
            // det.
            double c00 = syy * szz - syz * syz, c01 = sxz * syz - sxy * szz, c02 = sxy * syz - sxz * syy;
            double c11 = sxx * szz - sxz * sxz, c12 = sxy * sxz - sxx * syz, c22 = sxx * syy - sxy * sxy;
            double det = sxx * c00 + sxy * c01 + sxz * c02;
            double gx = 0, gy = 0, gz = 0;
            // With a near-singular matrix g stays zero, and the vertex becomes the plain weighted
            // centroid.
            if (Math.abs(det) > 1e-18) {
                double rx = px - cx, ry = py - cy, rz = pz - cz;
                gx = (c00 * rx + c01 * ry + c02 * rz) / det;
                gy = (c01 * rx + c11 * ry + c12 * rz) / det;
                gz = (c02 * rx + c12 * ry + c22 * rz) / det;
            }
            if (top + found > idx.length) {
                idx = Arrays.copyOf(idx, (top + found) * 2);
                wt = Arrays.copyOf(wt, (top + found) * 2);
            }
            // Because the d values average to zero under the weights, the factor (1 + d.g) keeps
            // the sum at one. At rest it reproduces the vertex position up to the eps term.
            for (int k = 0; k < found; k++) {
                int b = cand[k];
                double dx = pos[b * 3] - cx, dy = pos[b * 3 + 1] - cy, dz = pos[b * 3 + 2] - cz;
                idx[top] = b;
                wt[top++] = (float) (candW[k] / wsum * (1 + dx * gx + dy * gy + dz * gz));
            }
        }
        nbStart[VERTEX_COUNT] = top;
        nbIdx = idx;
        nbWeight = wt;
        // build reads the neighbour arrays, so it needs a bind first.
        bound = true;
    }

    private static int cell(float[] pos, int b, float origin, float scale, int n) {
        int x = (int) Math.floor((pos[b * 3] - origin) * scale);
        int y = (int) Math.floor((pos[b * 3 + 1] - origin) * scale);
        int z = (int) Math.floor((pos[b * 3 + 2] - origin) * scale);
        if (x < 0 || y < 0 || z < 0 || x >= n || y >= n || z >= n) return -1;
        return (x * n + y) * n + z;
    }

    /** Deform the surface from the block positions and write the render quads into {@code mesh}. */
    public void build(float[] pos, Mesh mesh) {
        for (int vi = 0; vi < VERTEX_COUNT; vi++) {
            float nx = 0, ny = 0, nz = 0;
            int from = nbStart[vi], to = nbStart[vi + 1];
            if (from == to) {
                // Vertex without neighbours: stay at rest.
                now[vi * 3] = rest[vi * 3];
                now[vi * 3 + 1] = rest[vi * 3 + 1];
                now[vi * 3 + 2] = rest[vi * 3 + 2];
                continue;
            }
            for (int k = from; k < to; k++) {
                int p = nbIdx[k] * 3;
                float w = nbWeight[k];
                nx += w * pos[p];
                ny += w * pos[p + 1];
                nz += w * pos[p + 2];
            }
            now[vi * 3] = nx;
            now[vi * 3 + 1] = ny;
            now[vi * 3 + 2] = nz;
        }

        // 1536 quads x 4 vertices x stride 8 = 49152 floats.
        int quads = 6 * S * S;
        int need = quads * 4 * Mesh.STRIDE;
        if (mesh.v.length < need) mesh.v = new float[need];
        if (mesh.color.length < quads * 4) mesh.color = new int[quads * 4];

        int q = 0;
        for (int f = 0; f < 6; f++) {
            int base = f * PER_FACE;
            for (int i = 0; i < S; i++) for (int j = 0; j < S; j++) {
                // The order (i, j), (i+1, j), (i+1, j+1), (i, j+1) runs along DS then DT, so it
                // winds consistently with the outward normal.
                int[] ring = {
                    base + (i) * (S + 1) + j,
                    base + (i + 1) * (S + 1) + j,
                    base + (i + 1) * (S + 1) + j + 1,
                    base + (i) * (S + 1) + j + 1,
                };
                int tint = faceColor[f];
                for (int k = 0; k < 4; k++) {
                    int vi = ring[k];
                    float[] nrm = new float[3];
                    // Each face grid is differentiated on its own, so the duplicated edge vertices
                    // get each face's normal and cube edges shade hard.
                    normal(base, (vi - base) / (S + 1), (vi - base) % (S + 1), nrm);
                    int c = (q * 4 + k) * Mesh.STRIDE;
                    mesh.v[c] = now[vi * 3];
                    mesh.v[c + 1] = now[vi * 3 + 1];
                    mesh.v[c + 2] = now[vi * 3 + 2];
                    mesh.v[c + 3] = nrm[0];
                    mesh.v[c + 4] = nrm[1];
                    mesh.v[c + 5] = nrm[2];
                    mesh.v[c + 6] = uv[vi * 2];
                    mesh.v[c + 7] = uv[vi * 2 + 1];
                    mesh.color[q * 4 + k] = tint;
                }
                q++;
            }
        }
        mesh.quads = quads;
    }

    /** Surface normal at one grid point, from central differences of the deformed grid. */
    private void normal(int base, int i, int j, float[] out) {
        // At grid borders the difference becomes one-sided.
        int iLo = Math.max(0, i - 1), iHi = Math.min(S, i + 1);
        int jLo = Math.max(0, j - 1), jHi = Math.min(S, j + 1);
        int a = (base + iLo * (S + 1) + j) * 3;
        int b = (base + iHi * (S + 1) + j) * 3;
        int c = (base + i * (S + 1) + jLo) * 3;
        int d = (base + i * (S + 1) + jHi) * 3;
        float ux = now[b] - now[a], uy = now[b + 1] - now[a + 1], uz = now[b + 2] - now[a + 2];
        float vx = now[d] - now[c], vy = now[d + 1] - now[c + 1], vz = now[d + 2] - now[c + 2];
        float x = uy * vz - uz * vy, y = uz * vx - ux * vz, z = ux * vy - uy * vx;
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len < 1e-9f) { out[0] = out[1] = out[2] = 0; out[1] = 1; return; } // degenerate tile: flat-up fallback
        out[0] = x / len;
        out[1] = y / len;
        out[2] = z / len;
    }

    /** Current deformed vertex positions. */
    public float[] vertices() {
        // The internal scratch array is returned; the next build overwrites it.
        return now;
    }

}
