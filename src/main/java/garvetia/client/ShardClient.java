package garvetia.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import garvetia.ShardBurst;

/** Client side of a shard burst: the source block is cut once into convex pieces, which are then
 *  thrown, spun and dropped onto the level's collision shapes every client tick. */
public final class ShardClient {
    /**
     * Gravity in blocks per tick squared and the speed kept per tick in the air, the values items
     * use: a shard thrown up at 0.3 rises about 0.3 * 0.3 / (2 * 0.04) = 1.1 blocks.
     */
    static final float GRAVITY = 0.04f;
    static final float DRAG = 0.98f;
    /**
     * Horizontal speed and spin kept per tick while resting, so a shard landing at 0.2 blocks per
     * tick slides 0.2 + 0.12 + 0.072 + ... = 0.5 blocks before it stops.
     */
    static final float FRICTION = 0.6f;
    /**
     * A shard steps onto a collision top at most this far above its lowest point; a taller box is
     * a wall. A carpet (1/16) is climbed, a slab (1/2) is not.
     */
    static final double STEP = 0.25;
    /** The synched count is trusted only up to this many pieces. */
    static final int MAX_PIECES = 64;
    private static final float EPS = 1e-5f;
    /** Axis of each face by Direction ordinal (DOWN UP NORTH SOUTH WEST EAST): y y z z x x. */
    private static final int[] AXIS = {1, 1, 2, 2, 0, 0};

    public static final class Burst {
        boolean translucent;         // the source's faces use the translucent layer
        boolean glassy;              // a glass-sounding source also gets the tint pass
        int age;                     // client ticks lived; the renderer fades over the last 60
        Shard[] shards;
    }

    public static final class Shard {
        /**
         * Three vertices per triangle at stride 8 (x y z, u v, nx ny nz), positions relative to
         * the shard's origin.
         */
        float[] tris;
        int triCount;
        double px, py, pz;           // origin at the previous tick
        double x, y, z;              // origin now, in world coordinates
        final Quaternionf pq = new Quaternionf();
        final Quaternionf q = new Quaternionf();
        int light;
        float vx, vy, vz;            // blocks per tick
        float ax, ay, az;            // spin axis, unit length, in the shard's own frame
        float spin;                  // radians per tick
    }

    /** One convex polygon of a piece: its points in cycle order, the Direction ordinal of the cube
     *  face it lies on (-1 for a broken face) and its outward normal. */
    private record Face(float[][] p, int dir, float[] n) {
    }

    private ShardClient() {
    }

    static Burst data(ShardBurst burst) {
        // Null until the first tick, or when the slot holds some other type.
        return burst.clientData instanceof Burst d ? d : null;
    }

    public static void tick(ShardBurst burst) {
        Level level = burst.level();
        Burst d = data(burst);
        if (d == null) {
            burst.clientData = d = create(burst, level);
        }
        // The first tick also steps, so the first frames lerp from the whole block outward.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Vector3f v = new Vector3f();
        for (Shard s : d.shards) {
            step(level, s, pos, v);
        }
        d.age++;
    }

    /** Cuts the block into Voronoi cells around seed points drawn from the burst's seed, so every
     *  client gets the same pieces thrown the same way. */
    private static Burst create(ShardBurst burst, Level level) {
        ClientLevel client = level instanceof ClientLevel c ? c : Minecraft.getInstance().level;
        BlockFaces faces = BlockFaces.of(burst.source(), client, burst.blockPosition());
        Burst d = new Burst();
        d.translucent = faces.translucent;
        d.glassy = burst.source().getSoundType() == SoundType.GLASS;
        RandomSource r = RandomSource.create(burst.seed());
        int n = Math.clamp(burst.count(), 1, MAX_PIECES);
        float[][] seeds = new float[n][];
        for (int i = 0; i < n; i++) {
            seeds[i] = new float[] {r.nextFloat(), r.nextFloat(), r.nextFloat()};
        }
        float e = Math.max(0f, burst.energy());
        d.shards = new Shard[n];
        for (int i = 0; i < n; i++) {
            // Cell i keeps the points nearer seed i than any other seed: the cube cut by every
            // bisector plane. With 2 seeds at x 0.25 and 0.75 the cut is the plane x = 0.5.
            List<Face> cell = cube();
            for (int j = 0; j < n; j++) {
                if (j != i) {
                    cell = clip(cell, seeds[i], seeds[j]);
                }
            }
            Shard s = piece(cell, faces, burst.getX(), burst.getY(), burst.getZ());
            // Thrown away from the block centre, plus an upward kick. Energy 1 gives about 0.09
            // blocks per tick outward and 0.055..0.165 up; energy 4 about 0.21 and 0.1..0.3.
            float dx = (float) (s.x - burst.getX()) - 0.5f;
            float dy = (float) (s.y - burst.getY()) - 0.5f;
            float dz = (float) (s.z - burst.getZ()) - 0.5f;
            float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (len < 1e-3f) {
                dx = dz = 0f;
                dy = len = 1f;               // a piece at the very centre goes straight up
            }
            float speed = (0.05f + 0.04f * e) * (0.6f + 0.8f * r.nextFloat()) / len;
            s.vx = dx * speed;
            s.vy = dy * speed + (0.08f + 0.03f * e) * (0.5f + r.nextFloat());
            s.vz = dz * speed;
            float gx = (float) r.nextGaussian(), gy = (float) r.nextGaussian(), gz = (float) r.nextGaussian();
            float g = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);
            if (g < 1e-6f) {
                gx = gz = 0f;
                gy = g = 1f;
            }
            s.ax = gx / g;
            s.ay = gy / g;
            s.az = gz / g;
            // Energy 1 spins 0.08..0.24 radians per tick, up to about 14 degrees.
            s.spin = (0.08f + 0.08f * e) * (0.5f + r.nextFloat());
            d.shards[i] = s;
        }
        return d;
    }

    /** The unit cube's six faces, each a square in cycle order; windings are fixed later when
     *  triangulating, so only the normal has to be right. */
    private static List<Face> cube() {
        List<Face> cell = new ArrayList<>();
        for (int dir = 0; dir < 6; dir++) {
            int a = AXIS[dir], u = (a + 1) % 3, w = (a + 2) % 3;
            // Odd ordinals (UP SOUTH EAST) lie at 1, even ones at 0.
            float side = dir & 1;
            float[][] p = new float[4][3];
            for (int c = 0; c < 4; c++) {
                p[c][a] = side;
                p[c][u] = c == 1 || c == 2 ? 1f : 0f;    // (0,0) (1,0) (1,1) (0,1) around the square
                p[c][w] = c >= 2 ? 1f : 0f;
            }
            float[] nrm = new float[3];
            nrm[a] = side * 2f - 1f;
            cell.add(new Face(p, dir, nrm));
        }
        return cell;
    }

    /** Keeps the part of the convex cell on seed a's side of the plane halfway between a and b,
     *  and closes the cut with one broken face. */
    private static List<Face> clip(List<Face> cell, float[] a, float[] b) {
        float nx = b[0] - a[0], ny = b[1] - a[1], nz = b[2] - a[2];
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 1e-6f) {
            return cell;                     // twin seeds: no plane between them
        }
        float[] n = {nx / len, ny / len, nz / len};
        float d = (n[0] * (a[0] + b[0]) + n[1] * (a[1] + b[1]) + n[2] * (a[2] + b[2])) * 0.5f;
        List<Face> out = new ArrayList<>();
        List<float[]> cap = new ArrayList<>();
        boolean cut = false;
        for (Face f : cell) {
            // Sutherland-Hodgman on each polygon: the kept points stay in cycle order.
            List<float[]> kept = new ArrayList<>();
            int k = f.p.length;
            for (int i = 0; i < k; i++) {
                float[] p0 = f.p[i], p1 = f.p[(i + 1) % k];
                float d0 = dot(n, p0) - d, d1 = dot(n, p1) - d;
                if (d0 <= EPS) {
                    kept.add(p0);
                    if (d0 >= -EPS) {
                        cap.add(p0);             // already on the plane
                    }
                } else {
                    cut = true;
                }
                if (d0 < -EPS && d1 > EPS || d0 > EPS && d1 < -EPS) {
                    // Example: d0 = -0.1, d1 = 0.3 crosses a quarter of the way from p0 to p1.
                    float t = d0 / (d0 - d1);
                    float[] x = {p0[0] + (p1[0] - p0[0]) * t, p0[1] + (p1[1] - p0[1]) * t,
                        p0[2] + (p1[2] - p0[2]) * t};
                    kept.add(x);
                    cap.add(x);
                }
            }
            if (kept.size() >= 3) {
                out.add(new Face(kept.toArray(float[][]::new), f.dir, f.n));
            }
        }
        // A plane that misses the cell leaves it whole; a face that only touches it gets no cap.
        if (!cut) {
            return cell;
        }
        float[][] ring = ring(cap, n);
        if (ring != null) {
            out.add(new Face(ring, -1, n));
        }
        return out;
    }

    /** The distinct cut points ordered around their centre in the plane with normal n, or null
     *  when fewer than three remain. */
    private static float[][] ring(List<float[]> pts, float[] n) {
        // Each cut edge is shared by two faces, so most points arrive twice.
        List<float[]> uniq = new ArrayList<>();
        for (float[] p : pts) {
            boolean seen = false;
            for (float[] q : uniq) {
                float ex = p[0] - q[0], ey = p[1] - q[1], ez = p[2] - q[2];
                seen |= ex * ex + ey * ey + ez * ez < 1e-9f;
            }
            if (!seen) {
                uniq.add(p);
            }
        }
        if (uniq.size() < 3) {
            return null;
        }
        float[] c = new float[3];
        for (float[] p : uniq) {
            for (int k = 0; k < 3; k++) {
                c[k] += p[k] / uniq.size();
            }
        }
        // In-plane axes: u = n x h for a world axis h not along n, w = n x u. Both have the same
        // length, so atan2 still gives the true angle around n.
        float[] h = Math.abs(n[0]) < 0.6f ? new float[] {1, 0, 0} : new float[] {0, 1, 0};
        float[] u = cross(n, h);
        float[] w = cross(n, u);
        uniq.sort((p, q) -> Double.compare(angle(p, c, u, w), angle(q, c, u, w)));
        return uniq.toArray(float[][]::new);
    }

    private static double angle(float[] p, float[] c, float[] u, float[] w) {
        float[] r = {p[0] - c[0], p[1] - c[1], p[2] - c[2]};
        return Math.atan2(dot(r, w), dot(r, u));
    }

    /** Triangulates the cell around its centre: outer faces take their cube face's UV, broken
     *  faces the particle sprite through innerUv. */
    private static Shard piece(List<Face> cell, BlockFaces faces, double ox, double oy, double oz) {
        // The origin is the mean of the polygon points; any convex mix stays inside the piece.
        float[] c = new float[3];
        int m = 0, tris = 0;
        for (Face f : cell) {
            for (float[] p : f.p) {
                for (int k = 0; k < 3; k++) {
                    c[k] += p[k];
                }
            }
            m += f.p.length;
            tris += f.p.length - 2;
        }
        for (int k = 0; k < 3; k++) {
            c[k] /= Math.max(1, m);
        }
        Shard s = new Shard();
        s.tris = new float[tris * 3 * 8];
        for (Face f : cell) {
            // A fan from point 0; a square face gives (0 1 2) and (0 2 3).
            for (int i = 1; i + 1 < f.p.length; i++) {
                float[] p0 = f.p[0], p1 = f.p[i], p2 = f.p[i + 1];
                float[] e1 = {p1[0] - p0[0], p1[1] - p0[1], p1[2] - p0[2]};
                float[] e2 = {p2[0] - p0[0], p2[1] - p0[1], p2[2] - p0[2]};
                float[] x = cross(e1, e2);
                if (dot(x, x) < 1e-12f) {
                    continue;                // a sliver from a near-touching cut
                }
                // Counter-clockwise seen from outside, the side the renderer draws.
                float[][] tri = dot(x, f.n) >= 0 ? new float[][] {p0, p1, p2} : new float[][] {p0, p2, p1};
                for (int k = 0; k < 3; k++) {
                    float[] p = tri[k];
                    int o = (s.triCount * 3 + k) * 8;
                    s.tris[o] = p[0] - c[0];
                    s.tris[o + 1] = p[1] - c[1];
                    s.tris[o + 2] = p[2] - c[2];
                    if (f.dir >= 0) {
                        faces.uv(f.dir, p[0], p[1], p[2], s.tris, o + 3);
                    } else {
                        faces.innerUv(p[0], p[1], p[2], f.n[0], f.n[1], f.n[2], s.tris, o + 3);
                    }
                    s.tris[o + 5] = f.n[0];
                    s.tris[o + 6] = f.n[1];
                    s.tris[o + 7] = f.n[2];
                }
                s.triCount++;
            }
        }
        s.x = s.px = ox + c[0];
        s.y = s.py = oy + c[1];
        s.z = s.pz = oz + c[2];
        return s;
    }

    /** One tick of a shard: spin, gravity and drag, walls stop the horizontal move, tops stop the
     *  fall, and resting shards lose speed to friction. */
    private static void step(Level level, Shard s, BlockPos.MutableBlockPos pos, Vector3f v) {
        s.px = s.x;
        s.py = s.y;
        s.pz = s.z;
        s.pq.set(s.q);
        if (s.spin != 0f) {
            s.q.rotateAxis(s.spin, s.ax, s.ay, s.az).normalize();
        }
        s.vy -= GRAVITY;
        s.vx *= DRAG;
        s.vy *= DRAG;
        s.vz *= DRAG;
        // The foot is the lowest point of the shard as it is turned now.
        double bottom = reach(s, v, -1f);
        double foot = s.y + bottom;
        // Each axis moves on its own, so a shard that meets a wall along x still slides along z.
        if (wall(level, s.x, s.z, s.x + s.vx, s.z, foot, pos)) {
            s.vx *= -0.3f;
        } else {
            s.x += s.vx;
        }
        if (wall(level, s.x, s.z, s.x, s.z + s.vz, foot, pos)) {
            s.vz *= -0.3f;
        } else {
            s.z += s.vz;
        }
        // A rising shard stops under a box above its highest point, as under the press that burst it.
        double head = s.y + reach(s, v, 1f);
        if (s.vy > 0f && !Double.isNaN(highest(level, s.x, s.z, head, head + s.vy, pos))) {
            s.vy = 0f;
        }
        double next = foot + s.vy;
        // Any top of a box that starts at or below the foot and reaches the new foot holds the
        // shard up, which also lifts a shard whose turn pushed its foot a little into the ground;
        // a box that starts above the foot is a ceiling, not a floor.
        double top = highest(level, s.x, s.z, Math.min(next, foot), foot + 1e-3, pos);
        if (!Double.isNaN(top) && top >= next) {
            next = top;
            // A hard landing bounces at a quarter speed: -0.4 comes back up at 0.1.
            s.vy = s.vy < -0.1f ? -s.vy * 0.25f : 0f;
            s.vx *= FRICTION;
            s.vz *= FRICTION;
            s.spin = s.spin * FRICTION < 0.01f ? 0f : s.spin * FRICTION;
        }
        s.y = next - bottom;
        pos.set((int) Math.floor(s.x), (int) Math.floor(s.y), (int) Math.floor(s.z));
        s.light = LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, pos),
                level.getBrightness(LightLayer.SKY, pos));
    }

    /** Whether a box that spans foot + STEP at (tx, tz) stops a move there from (x, z) and knocks
     *  the shard back at 30 % speed; within one block column a shard already reaching into such a
     *  box, as a top piece does under the press, moves on. */
    private static boolean wall(Level level, double x, double z, double tx, double tz, double foot,
                                BlockPos.MutableBlockPos pos) {
        if (Double.isNaN(highest(level, tx, tz, foot + STEP, foot + STEP, pos))) {
            return false;
        }
        boolean sameColumn = Math.floor(tx) == Math.floor(x) && Math.floor(tz) == Math.floor(z);
        return !sameColumn || Double.isNaN(highest(level, x, z, foot + STEP, foot + STEP, pos));
    }

    /** The highest (sign 1) or lowest (sign -1) y of the shard's points under its current rotation,
     *  relative to its origin (0 at the least, since the origin is inside). */
    private static float reach(Shard s, Vector3f v, float sign) {
        float best = 0f;
        for (int i = 0; i < s.triCount * 3; i++) {
            int o = i * 8;
            best = Math.max(best, sign * s.q.transform(v.set(s.tris[o], s.tris[o + 1], s.tris[o + 2])).y);
        }
        return sign * best;
    }

    /** The highest top of the collision boxes in the column at (x, z) that start below hi and
     *  reach lo or higher; NaN when there is none. */
    private static double highest(Level level, double x, double z, double lo, double hi,
                                  BlockPos.MutableBlockPos pos) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        double best = Double.NaN;
        // One block below lo as well, since a fence's box reaches 1.5 blocks above its block.
        for (int by = (int) Math.floor(hi); by >= (int) Math.floor(lo) - 1; by--) {
            pos.set(bx, by, bz);
            for (AABB b : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs()) {
                // Boxes are block-local: a bottom slab at y 62 spans 62 .. 62.5.
                double top = by + b.maxY;
                // !(top <= best) is also true while best is still NaN.
                if (x >= bx + b.minX && x <= bx + b.maxX && z >= bz + b.minZ && z <= bz + b.maxZ
                        && by + b.minY < hi && top >= lo && !(top <= best)) {
                    best = top;
                }
            }
        }
        return best;
    }

    private static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /** The cross product a x b, not normalised: its length is twice a triangle's area. */
    private static float[] cross(float[] a, float[] b) {
        return new float[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
