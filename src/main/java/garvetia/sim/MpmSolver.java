package garvetia.sim;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.function.IntConsumer;

/**
 * APIC material point method solver on a block-aligned grid, using quadratic B-splines.
 * It couples to a static world snapshot and to moving boxes ({@link Mover}). P2G, the grid
 * update and G2P run in parallel once the particle count is large enough.
 */
public final class MpmSolver {

    /** Length of one tick in seconds (20 Hz). */
    public static final float TICK = 1f / 20f;

    /** Threads for large particle sets; the calling thread works too. */
    static final int MAX_THREADS = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() - 2));
    /** Private daemon pool for solver work. */
    static final ForkJoinPool POOL = new ForkJoinPool(MAX_THREADS, pool -> {
        ForkJoinWorkerThread t = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
        // Daemon workers do not keep the JVM alive.
        t.setDaemon(true);
        t.setName("Garvetia-Sim-" + t.getPoolIndex());
        return t;
    }, null, false);

    public final MpmMaterial mat;
    public final float dx, invDx;
    /** Grid cells per block edge. */
    public final int cellsPerBlock;
    /** Particle seeding density per grid cell and axis; sets the particle volume and mass. */
    public final int perAxis;
    public final float pMass, pVol;

    public int n;
    public float[] x = new float[0]; // particle positions, 3n
    public float[] v = new float[0]; // velocities, 3n
    public float[] C = new float[0]; // APIC affine matrix, 9n row-major
    /** Symmetric deformation tensor. */
    public float[] B = new float[0]; // 6n (b00,b11,b22,b01,b02,b12)
    public float[] R = new float[0]; // reference positions, 3n
    public int[] sid = new int[0]; // source ids, n
    public float[] fill = new float[0]; // local fill ratio from the gathered grid mass, n
    int gx, gy, gz, G;
    int rx0, ry0, rz0, rsx, rsy, rsz;
    float gox, goy, goz; // world position of grid node (0,0,0)
    // grid
    float[] gm = new float[0], gvx = new float[0], gvy = new float[0], gvz = new float[0];
    byte[] gflag = new byte[0]; // 0 fluid, 1 solid, 2 sticky-contact, 4 skin
    int gLo, gHi; // node range the current substep's grid update wrote; gm outside it is stale
    // per-thread P2G accumulators + touched-cell range
    float[][] tm = new float[0][], tvx = new float[0][], tvy = new float[0][], tvz = new float[0][];
    int[] tLo = new int[0], tHi = new int[0];
    float[] tMax = new float[0];
    int[] tProjected = new int[0];

    public float maxSpeed;
    public int lastSubsteps;
    public long lastNanos;
    public int projected;

    // cell flags: fluid is 0 (fresh arrays / Arrays.fill(flags,0) resets for free)
    static final byte SOLID = 1, STICKY = 2, SKIN = 4;

    public MpmSolver(MpmMaterial mat, int cellsPerBlock, int perAxis) {
        this.mat = mat;
        this.cellsPerBlock = cellsPerBlock;
        // For example, 4 cells per block gives dx = 0.25. With perAxis 2, the particle spacing is
        // 0.125 and pVol = 1/512 of a block.
        dx = 1f / cellsPerBlock;
        invDx = cellsPerBlock;
        this.perAxis = perAxis;
        float pdx = dx / perAxis;
        pVol = pdx * pdx * pdx;
        pMass = mat.density * pVol;
    }

    /** Particle budget used when the solver seeds its own content. */
    public int particlesPerBlock() {
        // For example, 4 cells per block and perAxis 2 give 8³ = 512.
        int s = cellsPerBlock * perAxis;
        return s * s * s;
    }

    /** Grows the particle arrays to hold at least {@code count} particles; growth is amortized. */
    public void ensureCapacity(int count) {
        if (x.length >= count * 3) return;
        // Capacity at least doubles. For example, 100 → 200 for a request of 101, and from empty
        // it becomes exactly count.
        int c = Math.max(count, x.length / 3 * 2);
        x = Arrays.copyOf(x, c * 3);
        v = Arrays.copyOf(v, c * 3);
        C = Arrays.copyOf(C, c * 9);
        B = Arrays.copyOf(B, c * 6);
        R = Arrays.copyOf(R, c * 3);
        sid = Arrays.copyOf(sid, c);
        fill = Arrays.copyOf(fill, c);
    }

    /** Appends a particle with undeformed B and zero C and returns its index. */
    public int addParticle(float x, float y, float z, float vx, float vy, float vz) {
        ensureCapacity(n + 1);
        int i = n++;
        // A sid equal to the index keeps sids in [0, n), as compact requires.
        sid[i] = i;
        this.x[i * 3] = x;
        this.x[i * 3 + 1] = y;
        this.x[i * 3 + 2] = z;
        R[i * 3] = x;
        R[i * 3 + 1] = y;
        R[i * 3 + 2] = z;
        fill[i] = 1f;
        v[i * 3] = vx;
        v[i * 3 + 1] = vy;
        v[i * 3 + 2] = vz;
        Arrays.fill(C, i * 9, i * 9 + 9, 0f);
        B[i * 6] = B[i * 6 + 1] = B[i * 6 + 2] = 1f;
        B[i * 6 + 3] = B[i * 6 + 4] = B[i * 6 + 5] = 0f;
        return i;
    }

    /**
     * Seeds a jittered lattice of resting particles through a world-space box. Jitter is
     * deterministic on {@code seed}.
     */
    public void fillBox(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, long seed) {
        float pdx = dx / perAxis;
        // Each axis gets at least one particle, so a box thinner than the spacing still seeds a
        // layer.
        int nx = Math.max(1, Math.round((maxX - minX) / pdx));
        int ny = Math.max(1, Math.round((maxY - minY) / pdx));
        int nz = Math.max(1, Math.round((maxZ - minZ) / pdx));
        ensureCapacity(n + nx * ny * nz);
        long rng = seed * -7046029254386353131L + 1L;
        for (int i = 0; i < nx; i++)
            for (int j = 0; j < ny; j++)
                for (int k = 0; k < nz; k++) {
                    // one LCG step per particle; the three jitters use different bit ranges
                    rng = rng * 6364136223846793005L + 1442695040888963407L;
                    // Each jitter is 16 disjoint bits mapped to [-0.25, 0.25) of the spacing, so
                    // particles stay inside their lattice slot.
                    float jx = (((rng >>> 40) & 0xFFFFL) / 65536f - 0.5f) * 0.5f;
                    float jy = (((rng >>> 24) & 0xFFFFL) / 65536f - 0.5f) * 0.5f;
                    float jz = (((rng >>> 8) & 0xFFFFL) / 65536f - 0.5f) * 0.5f;
                    addParticle(minX + (i + 0.5f + jx) * pdx,
                            minY + (j + 0.5f + jy) * pdx,
                            minZ + (k + 0.5f + jz) * pdx, 0f, 0f, 0f);
                }
    }

    /**
     * Keeps only indices with {@code keep[i]} — stable order, in place, with the surviving
     * sids renumbered densely in their original order.
     */
    public void compact(boolean[] keep) {
        int w = 0;
        // Sized to the full capacity so that later appends need no regrowth.
        int[] newSid = new int[sid.length];
        int[] remap = new int[n];
        java.util.Arrays.fill(remap, -1);
        // remap is indexed by sid, so every sid must lie in [0, n). Surviving sids are marked 0
        // here. The next loop then numbers them in ascending old-sid order rather than array
        // order: survivors holding sids 5 and 2 become 1 and 0.
        for (int i = 0; i < n; i++) if (keep[i]) remap[sid[i]] = 0;
        int next = 0;
        for (int i = 0; i < n; i++) if (remap[i] == 0) remap[i] = next++;
        for (int i = 0; i < n; i++) {
            if (!keep[i]) continue;
            if (w != i) {
                System.arraycopy(x, i * 3, x, w * 3, 3);
                System.arraycopy(v, i * 3, v, w * 3, 3);
                System.arraycopy(C, i * 9, C, w * 9, 9);
                System.arraycopy(B, i * 6, B, w * 6, 6);
                System.arraycopy(R, i * 3, R, w * 3, 3);
            }
            fill[w] = fill[i];
            newSid[w] = remap[sid[i]];
            w++;
        }
        sid = newSid;
        n = w;
    }

    /**
     * Appends another solver's particles shifted by the given offset; their sids are placed
     * after this solver's current particle count.
     */
    public void absorb(MpmSolver o, float dx, float dy, float dz) {
        // The offset keeps sids unique only if this solver's sids are below n and the other's are
        // below o.n.
        int base = n;
        ensureCapacity(n + o.n);
        for (int i = 0; i < o.n; i++) {
            int j = n++;
            // Here dx is the shift parameter, not the cell size. It also shifts R. v, C and B copy
            // unchanged since translation does not affect them.
            x[j * 3] = o.x[i * 3] + dx;
            x[j * 3 + 1] = o.x[i * 3 + 1] + dy;
            x[j * 3 + 2] = o.x[i * 3 + 2] + dz;
            System.arraycopy(o.v, i * 3, v, j * 3, 3);
            System.arraycopy(o.C, i * 9, C, j * 9, 9);
            System.arraycopy(o.B, i * 6, B, j * 6, 6);
            R[j * 3] = o.R[i * 3] + dx;
            R[j * 3 + 1] = o.R[i * 3 + 1] + dy;
            R[j * 3 + 2] = o.R[i * 3 + 2] + dz;
            fill[j] = o.fill[i];
            sid[j] = base + o.sid[i];
        }
    }

    /** Axis-aligned bounds, packed minX,minY,minZ,maxX,maxY,maxZ. */
    public float[] bounds() {
        // With no particles, mins stay at Float.MAX_VALUE and maxes at -Float.MAX_VALUE.
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < n; i++)
            for (int a = 0; a < 3; a++) {
                float p = x[i * 3 + a];
                if (p < b[a]) b[a] = p;
                if (p > b[a + 3]) b[a + 3] = p;
            }
        return b;
    }

    /**
     * Reduces each particle's velocity component along the mean-velocity direction by at most
     * {@code (1 - target)} times the mean speed. Particles not moving along that direction
     * keep their velocity.
     */
    public void bleedBulkVelocity(float target) {
        if (n == 0) return;
        double mx = 0, my = 0, mz = 0;
        for (int i = 0; i < n; i++) {
            mx += v[i * 3];
            my += v[i * 3 + 1];
            mz += v[i * 3 + 2];
        }
        // Sums are taken in double so that large counts do not lose small velocities.
        float ax = (float) (mx / n), ay = (float) (my / n), az = (float) (mz / n);
        float s = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (s < 1e-4f) return;
        float ux = ax / s, uy = ay / s, uz = az / s;
        // For example, mean speed 2 and target 0.75 give a cap of 0.5. A particle at 0.3 along the
        // mean direction loses all 0.3, and one at 3 loses 0.5.
        float cap = (1f - target) * s;
        for (int i = 0; i < n; i++) {
            float along = v[i * 3] * ux + v[i * 3 + 1] * uy + v[i * 3 + 2] * uz;
            if (along <= 0) continue; // not moving along the mean direction
            float cut = Math.min(along, cap);
            v[i * 3] -= cut * ux;
            v[i * 3 + 1] -= cut * uy;
            v[i * 3 + 2] -= cut * uz;
        }
    }

    /** Largest current particle speed (blocks/sec). */
    public float currentMaxSpeed() {
        float s = 0;
        for (int i = 0; i < n; i++) {
            float m = v[i * 3] * v[i * 3] + v[i * 3 + 1] * v[i * 3 + 1] + v[i * 3 + 2] * v[i * 3 + 2];
            if (m > s) s = m;
        }
        return (float) Math.sqrt(s);
    }

    /**
     * The block box a tick may touch before it runs: current particle bounds inflated by the
     * distance they can travel in one tick plus the stencil support. {@code speedHint} (the
     * fastest mover) folds in.
     */
    public int[] regionForNextTick(float speedHint) {
        float[] b = bounds();
        // For example, speed 10, dx 0.25: 0.5 + 0.625 + 0.75 = 1.875 blocks of padding.
        float r = Math.max(currentMaxSpeed(), speedHint) * TICK + 2.5f * dx + 0.75f;
        // With no particles the int casts saturate and the box comes out inverted (min > max).
        return new int[]{(int) Math.floor(b[0] - r), (int) Math.floor(b[1] - r), (int) Math.floor(b[2] - r),
                (int) Math.floor(b[3] + r), (int) Math.floor(b[4] + r), (int) Math.floor(b[5] + r)};
    }

    /** Advances one tick: substeps, per-substep parallel grid passes, mover/world coupling. */
    public void step(StaticWorld world, List<Mover> movers) {
        long t0 = System.nanoTime();
        projected = 0;
        // With no particles, the grid and the speed and substep stats keep their previous values.
        if (n == 0) {
            lastNanos = System.nanoTime() - t0;
            return;
        }

        setupGrid(world);
        // Must follow setupGrid, which sets the region origin and size used for binning.
        sortParticles();
        // Substep count from the wave-speed limit (wave speed plus the fastest particle or
        // mover) and the viscous limit.
        float vMax = currentMaxSpeed();
        float moverV = 0f;
        for (Mover m : movers) moverV = Math.max(moverV, m.speed(TICK));
        // For example, dx 0.25, wave speed 20, fastest speed 5: 0.35 · 0.25 / 25 = 0.0035 s, which
        // gives 15 substeps unless the viscous limit is smaller.
        float vSafe = 0.35f * dx / (mat.waveSpeed() + Math.max(vMax, moverV));
        float viscDiff = Math.max(1e-3f, mat.bulkDamping + 2f * mat.damping);
        float vVisc = 0.2f * mat.density * dx * dx / viscDiff;
        int substeps = Math.clamp((int) Math.ceil(TICK / Math.min(vSafe, vVisc)), 4, 80);
        float dt = TICK / substeps;
        // About 700 particles per thread. For example, 3000 particles give 4 threads if
        // MAX_THREADS allows.
        int T = Math.clamp(n / 700, 1, MAX_THREADS);
        // Also resets the per-thread max speed and projection counts once per tick. g2p
        // accumulates them over all substeps.
        ensureThreadBuffers(T);

        float fastest = 0f;
        for (int s = 0; s < substeps; s++) {
            substep(dt, (s + 1f) / substeps, T, world, movers);
        }
        // maxSpeed is therefore the largest particle speed seen in any substep of this tick, and
        // projected is the total over all substeps.
        for (int t = 0; t < T; t++) {
            fastest = Math.max(fastest, tMax[t]);
            projected += tProjected[t];
        }
        maxSpeed = fastest;
        lastSubsteps = substeps;
        lastNanos = System.nanoTime() - t0;
    }

    // -------------------------------------------------------------------------------------
    // grid setup + per-substep grid passes

    private void setupGrid(StaticWorld world) {
        rx0 = world.x0;
        ry0 = world.y0;
        rz0 = world.z0;
        rsx = world.sx;
        rsy = world.sy;
        rsz = world.sz;
        gx = rsx * cellsPerBlock;
        gy = rsy * cellsPerBlock;
        gz = rsz * cellsPerBlock;
        G = gx * gy * gz;
        // Nodes sit at cell centres in x and z, but only a quarter cell up in y.
        gox = rx0 + 0.5f * dx;
        goy = ry0 + 0.25f * dx;
        goz = rz0 + 0.5f * dx;

        // Grows with 25% slack so that small region changes do not reallocate.
        if (gm.length < G) {
            int c = G + G / 4;
            gm = new float[c];
            gvx = new float[c];
            gvy = new float[c];
            gvz = new float[c];
            gflag = new byte[c];
            // Dropping the per-thread buffers lets ensureThreadBuffers reallocate them at the new
            // size.
            for (int t = 0; t < tm.length; t++) tm[t] = null; // per-thread arrays re-grow lazily
        }
        Arrays.fill(gflag, 0, G, (byte) 0);

        // Solid flags from the world snapshot: every node inside a box, in blocks that have boxes.
        int gpb = cellsPerBlock;
        for (int cx = 0; cx < rsx; cx++)
            for (int cy = 0; cy < rsy; cy++)
                for (int cz = 0; cz < rsz; cz++) {
                    if (!world.cellHasBoxes(rx0 + cx, ry0 + cy, rz0 + cz)) continue;
                    for (int i = 0; i < gpb; i++) {
                        int gxi = cx * gpb + i;
                        float nx = gox + gxi * dx;
                        for (int j = 0; j < gpb; j++) {
                            int gyi = cy * gpb + j;
                            float ny = goy + gyi * dx;
                            // The node index is (i·gy + j)·gz + k, with z varying fastest.
                            int zBase = (gxi * gy + gyi) * gz + cz * gpb;
                            for (int k = 0; k < gpb; k++) {
                                int id = world.find(nx, ny, goz + (cz * gpb + k) * dx);
                                // Bit 1 of the world box flags marks it sticky. Unmatched
                                // positions return a negative id and stay fluid.
                                if (id >= 0) gflag[zBase + k] = (byte) (SOLID | ((world.flags[id] & StaticWorld.STICKY) != 0 ? STICKY : 0));
                            }
                        }
                    }
                }
        // Skin pass: non-solid nodes with a solid face neighbour are flagged SKIN.
        for (int i = 0; i < gx; i++)
            for (int j = 0; j < gy; j++) {
                int z0 = (i * gy + j) * gz;
                for (int k = 0; k < gz; k++) {
                    if (gflag[z0 + k] != 0) continue;
                    // This must run after the solid pass, since free reads the SOLID bit.
                    // Neighbours outside the grid count as free, so the grid edge alone never
                    // makes skin.
                    if (!free(i - 1, j, k) || !free(i + 1, j, k) || !free(i, j - 1, k)
                            || !free(i, j + 1, k) || !free(i, j, k - 1) || !free(i, j, k + 1))
                        gflag[z0 + k] = SKIN;
                }
            }
    }

    private void ensureThreadBuffers(int T) {
        // tLo, tHi, tMax and tProjected are replaced, not copied. They are rewritten every tick.
        if (tm.length < T) {
            tm = Arrays.copyOf(tm, T);
            tvx = Arrays.copyOf(tvx, T);
            tvy = Arrays.copyOf(tvy, T);
            tvz = Arrays.copyOf(tvz, T);
            tLo = new int[T];
            tHi = new int[T];
            tMax = new float[T];
            tProjected = new int[T];
        }
        // (re)allocate to grid size lazily, wiped by tLo..tHi ranges each P2G pass
        for (int t = 0; t < T; t++) {
            // Sized to the grid capacity (gm.length), not G, so they survive shrinking regions.
            if (tm[t] == null || tm[t].length < gm.length) {
                tm[t] = new float[gm.length];
                tvx[t] = new float[gm.length];
                tvy[t] = new float[gm.length];
                tvz[t] = new float[gm.length];
            }
            tMax[t] = 0f;
            tProjected[t] = 0;
        }
    }

    /** Stable counting sort of the particles into block-major order. */
    private void sortParticles() {
        int blocks = rsx * rsy * rsz;
        int[] start = new int[blocks + 1];
        int[] bin = new int[n];
        for (int i = 0; i < n; i++) {
            // Particles outside the region are binned into the nearest edge block.
            int bx = Math.clamp((int) Math.floor(x[i * 3]) - rx0, 0, rsx - 1);
            int by = Math.clamp((int) Math.floor(x[i * 3 + 1]) - ry0, 0, rsy - 1);
            int bz = Math.clamp((int) Math.floor(x[i * 3 + 2]) - rz0, 0, rsz - 1);
            int b = (bx * rsy + by) * rsz + bz;
            bin[i] = b;
            start[b + 1]++;
        }
        for (int b = 0; b < blocks; b++) start[b + 1] += start[b];
        // New arrays keep the full capacity, not just n.
        float[] nx = new float[x.length], nv = new float[v.length], nC = new float[C.length],
                nB = new float[B.length], nR = new float[R.length];
        int[] nSid = new int[sid.length];
        float[] nFill = new float[fill.length];
        for (int i = 0; i < n; i++) {
            // start[b] acts as the write cursor, so equal bins keep their input order.
            int d = start[bin[i]]++;
            nFill[d] = fill[i];
            System.arraycopy(x, i * 3, nx, d * 3, 3);
            System.arraycopy(v, i * 3, nv, d * 3, 3);
            System.arraycopy(C, i * 9, nC, d * 9, 9);
            System.arraycopy(B, i * 6, nB, d * 6, 6);
            System.arraycopy(R, i * 3, nR, d * 3, 3);
            nSid[d] = sid[i];
        }
        x = nx;
        v = nv;
        C = nC;
        B = nB;
        R = nR;
        sid = nSid;
        fill = nFill;
    }

    /**
     * Runs job(0..count-1): parts 1.. are submitted to the pool, part 0 runs on the caller.
     * After all parts finished, the first failure (caller's part first) is rethrown.
     */
    private static void parallel(int count, IntConsumer job) {
        // A single part runs inline without touching the pool.
        if (count == 1) {
            job.accept(0);
            return;
        }
        ForkJoinTask<?>[] parts = new ForkJoinTask<?>[count - 1];
        for (int t = 1; t < count; t++) {
            final int f = t;
            parts[t - 1] = POOL.submit(() -> job.accept(f));
        }
        RuntimeException error = null;
        try { job.accept(0); } catch (RuntimeException e) { error = e; }
        // Every part is joined before rethrowing, so no worker is still writing shared arrays
        // after this returns.
        for (ForkJoinTask<?> part : parts) { try { part.join(); } catch (RuntimeException e) { if (error == null) error = e; } }
        if (error != null) throw error;
    }

    private void substep(float dt, float endFraction, int T, StaticWorld world, List<Mover> movers) {
        // The last threads can get empty ranges. For example, n = 9 and T = 4 gives chunk 3 and a
        // fourth range of [9, 9), which p2g marks as untouched.
        int chunk = (n + T - 1) / T;
        // P2G: each thread scatters its own particle chunk into its private grid buffer and
        // only clears the node range its stencils can reach.
        parallel(T, t -> p2g(t, t * chunk, Math.min(n, (t + 1) * chunk), dt));

        // Grid update over the union of the touched ranges, split into disjoint node ranges.
        int lo = Integer.MAX_VALUE, hi = -1;
        for (int t = 0; t < T; t++) {
            if (tHi[t] < tLo[t]) continue;
            if (tLo[t] < lo) lo = tLo[t];
            if (tHi[t] > hi) hi = tHi[t];
        }
        if (hi < 0) return; // no thread touched any node
        final int from = lo, to = hi;
        gLo = from;
        gHi = to;
        int band = to - from + 1;
        int grid = (band + T - 1) / T;
        // Node ranges are disjoint, so each grid node is written by exactly one thread. The mover
        // boundary after this runs on the calling thread because it rewrites grid velocities and
        // accumulates mover impulses.
        parallel(T, t -> gridUpdate(from + t * grid, Math.min(to + 1, from + (t + 1) * grid), T, dt));

        // Mover boundary: velocity conditions from interpolated poses.
        for (Mover m : movers) moverBoundary(m, endFraction, dt);

        // G2P: parallel by particle range, read-only grid.
        parallel(T, t -> g2p(t, t * chunk, Math.min(n, (t + 1) * chunk), dt, endFraction, world, movers));
    }

    /** P2G + APIC over a particle range, scattering into thread t's private grid buffer. */
    private void p2g(int t, int s, int end, float dt) {
        if (s >= end) {
            tLo[t] = 0;
            tHi[t] = -1;
            return;
        }
        float[] pm = tm[t], pvx = tvx[t], pvy = tvy[t], pvz = tvz[t];
        int gz = this.gz, gsl = gy * gz;
        int lo = Integer.MAX_VALUE, hi = -1;
        // Base corners are taken over a chunk of consecutive particles. Because sortParticles
        // orders particles block-major in the same x-major, z-minor layout as the node index, a
        // chunk maps to a compact span of flattened node indices, which keeps the cleared range
        // small.
        for (int p = s; p < end; p++) {
            int bx = (int) Math.floor((x[p * 3] - gox) * invDx - 0.5f);
            int by = (int) Math.floor((x[p * 3 + 1] - goy) * invDx - 0.5f);
            int bz = (int) Math.floor((x[p * 3 + 2] - goz) * invDx - 0.5f);
            int c0 = (bx * gy + by) * gz + bz;
            if (c0 < lo) lo = c0;
            if (c0 > hi) hi = c0;
        }
        // the stencil reaches +2 nodes on each axis beyond the base corner
        hi += 2 * gsl + 2 * gz + 2;
        // Clearing runs over [lo, hi] of this thread's buffer only. Nodes outside that range keep
        // stale sums from earlier passes, so gridUpdate must never read them.
        lo = Math.max(lo, 0);
        hi = Math.min(hi, G - 1);
        tLo[t] = lo;
        tHi[t] = hi;
        Arrays.fill(pm, lo, hi + 1, 0f);
        Arrays.fill(pvx, lo, hi + 1, 0f);
        Arrays.fill(pvy, lo, hi + 1, 0f);
        Arrays.fill(pvz, lo, hi + 1, 0f);

        float pV = pVol, pM = pMass, f4 = 4f * invDx * invDx;
        // stress: isochoric elastic shear, linear bulk pressure, surface tension on
        // under-filled particles, and shear/bulk viscous damping from C.
        float mu = mat.shear, bulk = mat.bulk;
        float eta2 = 2f * mat.damping, kb = mat.bulkDamping;
        float kTens = mat.surfaceTension;
        // s0 folds -dt·volume and the quadratic B-spline inverse inertia 4/dx² into one factor.
        // The affine term then becomes s0·stress + mass·C.
        float s0 = -dt * pV * f4, stress;
        float qxx, qxy;

        for (int p = s; p < end; p++) {
            int p9 = p * 9, p6 = p * 6, p3 = p * 3;
            // The -2·damping/3 term cancels the trace of the 2·damping·sym(C) term added on the
            // diagonal below. Shear damping thus stays traceless and only bulkDamping acts on
            // volume change.
            stress = kb - eta2 * (1f / 3f);
            // J = det B and the isochoric scale J^-1/3
            float bxx = B[p6], byy = B[p6 + 1], bzz = B[p6 + 2], bxy = B[p6 + 3], bxz = B[p6 + 4], byz = B[p6 + 5];
            float det = bxx * (byy * bzz - byz * byz) - bxy * (bxy * bzz - byz * bxz) + bxz * (bxy * byz - byy * bxz);
            if (!(det > 1e-6f)) det = 1e-6f; // guard against degenerate or NaN B
            float jm13 = (float) Math.cbrt(1.0 / det);
            float tr = (bxx + byy + bzz) * (1f / 3f);
            float coefIso = mu * jm13;
            // The surface-tension term grows with the unfilled fraction. For example, fill 0.6
            // adds 0.4·surfaceTension. It is clamped, so overfilled cells add nothing.
            float pressIso = 0.5f * bulk * (det - 1f) + kTens * Math.clamp(1f - fill[p], 0f, 1f);
            qxx = C[p9];
            float qxy_ = C[p9 + 1], qxz = C[p9 + 2], qyx = C[p9 + 3], qyy = C[p9 + 4], qyz = C[p9 + 5],
                    qzx = C[p9 + 6], qzy = C[p9 + 7], qzz = C[p9 + 8];
            float pIso = pressIso + stress * (qxx + qyy + qzz);
            // deviatoric elastic stress plus viscous stress
            float sxx = coefIso * (bxx - tr) + pIso + eta2 * qxx, syy = coefIso * (byy - tr) + pIso + eta2 * qyy,
                    szz = coefIso * (bzz - tr) + pIso + eta2 * qzz, sxy = coefIso * bxy + eta2 * 0.5f * (qxy_ + qyx),
                    sxz = coefIso * bxz + eta2 * 0.5f * (qxz + qzx), syz = coefIso * byz + eta2 * 0.5f * (qyz + qzy);
            // From here qxx and qxy hold the combined stress and affine terms, no longer the raw C
            // entries.
            qxx = s0 * sxx + pM * qxx;
            qxy = s0 * sxy + pM * qxy_;
            float qxz2 = s0 * sxz + pM * qxz,
                    qyx2 = s0 * sxy + pM * qyx, qyy2 = s0 * syy + pM * qyy, qyz2 = s0 * syz + pM * qyz,
                    qzx2 = s0 * sxz + pM * qzx, qzy2 = s0 * syz + pM * qzy, qzz2 = s0 * szz + pM * qzz;
            float ux = pM * v[p3], uy = pM * v[p3 + 1], uz = pM * v[p3 + 2];

            // quadratic B-spline weights around the scaled position
            float gx = (x[p3] - gox) * invDx, gy2 = (x[p3 + 1] - goy) * invDx, gz2 = (x[p3 + 2] - goz) * invDx;
            int bx = (int) Math.floor(gx - 0.5f), by = (int) Math.floor(gy2 - 0.5f), bz = (int) Math.floor(gz2 - 0.5f);
            // The fractions lie in [0.5, 1.5) and the three weights sum to 1. For example, a
            // fraction of 1.0 gives 0.125, 0.75, 0.125.
            float fx0 = gx - bx, fy = gy2 - by, fz = gz2 - bz;
            float Nx0 = 0.5f * (1.5f - fx0) * (1.5f - fx0), Nx1 = 0.75f - (fx0 - 1f) * (fx0 - 1f), Nx2 = 0.5f * (fx0 - 0.5f) * (fx0 - 0.5f);
            float Ny0 = 0.5f * (1.5f - fy) * (1.5f - fy), Ny1 = 0.75f - (fy - 1f) * (fy - 1f), Ny2 = 0.5f * (fy - 0.5f) * (fy - 0.5f);
            float Nz0 = 0.5f * (1.5f - fz) * (1.5f - fz), Nz1 = 0.75f - (fz - 1f) * (fz - 1f), Nz2 = 0.5f * (fz - 0.5f) * (fz - 0.5f);

            int bi = bx * gsl + by * gz + bz;
            for (int i = 0; i < 3; i++) {
                float wi = i == 0 ? Nx0 : i == 1 ? Nx1 : Nx2;
                // This is the offset from the particle to node i along x: (bx + i - g)·dx.
                float dx_ = (i - fx0) * dx;
                for (int j = 0; j < 3; j++) {
                    float wij = wi * (j == 0 ? Ny0 : j == 1 ? Ny1 : Ny2);
                    float dy_ = (j - fy) * dx;
                    float mx = ux + qxx * dx_ + qxy * dy_, my = uy + qyx2 * dx_ + qyy2 * dy_,
                            mz = uz + qzx2 * dx_ + qzy2 * dy_;
                    int cBase = bi + i * gsl + j * gz;
                    for (int k = 0; k < 3; k++) {
                        float w = wij * (k == 0 ? Nz0 : k == 1 ? Nz1 : Nz2);
                        float dz_ = (k - fz) * dx;
                        int ci = cBase + k;
                        pm[ci] += w * pM;
                        pvx[ci] += w * (mx + qxz2 * dz_);
                        pvy[ci] += w * (my + qyz2 * dz_);
                        pvz[ci] += w * (mz + qzz2 * dz_);
                    }
                }
            }
        }
    }

    /** Momentum divide, gravity, and solid-boundary projection over a node range. */
    private void gridUpdate(int s, int endIdx, int T, float dt) {
        float g = mat.gravity * dt;
        int gsl = gy * gz;
        int gz = this.gz;
        for (int i = s; i < endIdx; i++) {
            float gm_ = 0, gvx_ = 0, gvy_ = 0, gvz_ = 0;
            for (int t = 0; t < T; t++) {
                // Skipping buffers whose touched range excludes this node is required, not an
                // optimization. Outside tLo..tHi a buffer still holds values from an earlier
                // substep or tick.
                if (i < tLo[t] || i > tHi[t]) continue;
                gm_ += tm[t][i];
                gvx_ += tvx[t][i];
                gvy_ += tvy[t][i];
                gvz_ += tvz[t][i];
            }
            gm[i] = gm_;
            // Nodes with negligible mass get zero velocity. moverBoundary and the world passes
            // skip them by the same threshold.
            if (gm_ <= 1e-12f) {
                gvx[i] = gvy[i] = gvz[i] = 0f;
                continue;
            }
            float inv = 1f / gm_;
            gvx_ *= inv;
            // Gravity is subtracted along y, so a positive gravity value pulls toward -y.
            gvy_ = gvy_ * inv - g;
            gvz_ *= inv;
            byte fl = gflag[i];
            if (fl != 0) {
                int kk = i % gz, jj = (i / gz) % gy, ii = i / gsl;
                // The normal is the sum of directions to free face neighbours, e.g. (0, 1, 0) for
                // a node whose only free neighbour is above. Opposite free neighbours cancel. For
                // a skin node this points away from its solid neighbours.
                float nx = (free(ii - 1, jj, kk) ? -1 : 0) + (free(ii + 1, jj, kk) ? 1 : 0);
                float ny = (free(ii, jj - 1, kk) ? -1 : 0) + (free(ii, jj + 1, kk) ? 1 : 0);
                float nz = (free(ii, jj, kk - 1) ? -1 : 0) + (free(ii, jj, kk + 1) ? 1 : 0);
                float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                if ((fl & SOLID) == 0) {
                    // skin node: only velocity approaching the solid is resolved, without adhesion
                    if (len > 0f) {
                        nx /= len;
                        ny /= len;
                        nz /= len;
                        float vn = gvx_ * nx + gvy_ * ny + gvz_ * nz;
                        if (vn < 0f) {
                            // Skin nodes get zero pull, so they never gain adhesion. Only motion
                            // toward the solid is resolved.
                            float[] r = boundary(gvx_, gvy_, gvz_, nx, ny, nz, gm_, dt, 0f, mat.friction);
                            gvx_ = r[0];
                            gvy_ = r[1];
                            gvz_ = r[2];
                        }
                    }
                } else if (len == 0f) { // fully buried node
                    gvx_ = gvy_ = gvz_ = 0f;
                } else {
                    nx /= len;
                    ny /= len;
                    nz /= len;
                    boolean sticky = (fl & STICKY) != 0;
                    float[] r = boundary(gvx_, gvy_, gvz_, nx, ny, nz, gm_, dt,
                            sticky ? mat.stickyAdhesion : mat.adhesion, sticky ? 1e9f : mat.friction);
                    gvx_ = r[0];
                    gvy_ = r[1];
                    gvz_ = r[2];
                }
            }
            gvx[i] = gvx_;
            gvy[i] = gvy_;
            gvz[i] = gvz_;
        }
    }

    private boolean free(int i, int j, int k) {
        if (i < 0 || j < 0 || k < 0 || i >= gx || j >= gy || k >= gz) return true;
        return (gflag[(i * gy + j) * gz + k] & SOLID) == 0;
    }

    /**
     * Coulomb friction while approaching, limited adhesion while separating; one code path
     * for solid nodes and movers.
     */
    private float[] boundary(float vx, float vy, float vz, float nx, float ny, float nz,
                             float mass, float dt, float pull, float mu) {
        float vn = vx * nx + vy * ny + vz * nz;
        if (vn < 0f) {
            float tx = vx - vn * nx, ty = vy - vn * ny, tz = vz - vn * nz;
            float t = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
            // Coulomb friction reduces tangential speed by mu·|vn| and floors it at zero. For
            // example, vn = -2, t = 3, mu = 0.5 gives s = 2/3 and a tangential speed of 2. When t
            // is 0, the first branch applies for any mu ≥ 0, so no division by zero occurs.
            float s = t <= -mu * vn ? 0f : 1f + mu * vn / t;
            return new float[]{tx * s, ty * s, tz * s};
        }
        // adhesion: cancel separating velocity up to a reserve set by 'pull'
        float reserve = pull * dx * dx * dt / mass;
        float cut = Math.min(vn, reserve);
        float ox = vx - cut * nx, oy = vy - cut * ny, oz = vz - cut * nz;
        // Sticky callers pass mu = 1e9, so this test means sticky. When the reserve covered the
        // whole separating speed (including vn == 0), the node stops entirely. For movers that
        // stop is in the mover frame, so the material is carried.
        if (cut == vn && mu > 100f) return new float[]{0f, 0f, 0f}; // in-face sticky carry
        return new float[]{ox, oy, oz};
    }

    /** Boundary for one mover on the grid at its interpolated pose; the momentum change of the
     *  touched nodes is summed into the mover's impulse. */
    private void moverBoundary(Mover m, float f, float dt) {
        float minx = m.x0 + f * m.dx, miny = m.y0 + f * m.dy, minz = m.z0 + f * m.dz,
                maxx = m.x1 + f * m.dx, maxy = m.y1 + f * m.dy, maxz = m.z1 + f * m.dz;
        // m.dx etc. are the mover's displacement over a whole tick, so dividing by TICK gives
        // velocity. For example, m.dy = -0.1 gives mvy = -2 blocks/sec.
        float mvx = m.dx / TICK, mvy = m.dy / TICK, mvz = m.dz / TICK;
        // a hard mover that moves (or presses down) also covers one cell ahead of its
        // leading faces
        float vmag = (float) Math.sqrt(mvx * mvx + mvy * mvy + mvz * mvz);
        // Press movers expose a lead only while moving down. Other hard movers expose one only
        // above 0.5 blocks/sec. Soft movers never do.
        boolean exposeLead = !m.soft && (m.press ? mvy < -1e-4f : vmag > 0.5f);
        float padxP = exposeLead && mvx > 0 ? dx : 0f, padxN = exposeLead && mvx < 0 ? dx : 0f;
        float padyP = exposeLead && mvy > 0 ? dx : 0f, padyN = exposeLead && mvy < 0 ? dx : 0f;
        float padzP = exposeLead && mvz > 0 ? dx : 0f, padzN = exposeLead && mvz < 0 ? dx : 0f;
        // Node index range covered by the padded box, clamped to the grid.
        int i0 = Math.max(0, (int) Math.ceil((minx - padxN - gox) * invDx)), i1 = Math.min(gx - 1, (int) Math.floor((maxx + padxP - gox) * invDx));
        int j0 = Math.max(0, (int) Math.ceil((miny - padyN - goy) * invDx)), j1 = Math.min(gy - 1, (int) Math.floor((maxy + padyP - goy) * invDx));
        int k0 = Math.max(0, (int) Math.ceil((minz - padzN - goz) * invDx)), k1 = Math.min(gz - 1, (int) Math.floor((maxz + padzP - goz) * invDx));
        double ix = 0, iy = 0, iz = 0, ms = 0;
        for (int i = i0; i <= i1; i++) {
            float px = gox + i * dx;
            for (int j = j0; j <= j1; j++) {
                float py = goy + j * dx;
                for (int k = k0; k <= k1; k++) {
                    int idx = (i * gy + j) * gz + k;
                    if (idx < gLo || idx > gHi || gm[idx] <= 1e-12f) continue;
                    float pz = goz + k * dx;
                    float ovx = gvx[idx], ovy = gvy[idx], ovz = gvz[idx];
                    // The tests are strict, so nodes exactly on a face count as outside.
                    boolean inside = px > minx && px < maxx && py > miny && py < maxy && pz > minz && pz < maxz;
                    if (!inside) {
                        // outside the box: only the component along the motion direction is
                        // raised to the mover's; motion across it is untouched
                        if (exposeLead) {
                            float ux = mvx / vmag, uy = mvy / vmag, uz = mvz / vmag;
                            // rn < 0 means the node trails the mover along its motion direction.
                            // Only then is it raised to the mover's speed on that axis.
                            float rn = (gvx[idx] - mvx) * ux + (gvy[idx] - mvy) * uy + (gvz[idx] - mvz) * uz;
                            if (rn < 0) {
                                gvx[idx] -= rn * ux;
                                gvy[idx] -= rn * uy;
                                gvz[idx] -= rn * uz;
                                ix += gm[idx] * (gvx[idx] - ovx);
                                iy += gm[idx] * (gvy[idx] - ovy);
                                iz += gm[idx] * (gvz[idx] - ovz);
                                ms += gm[idx];
                            }
                        }
                        continue;
                    }
                    // inside: normal is the motion direction, or the nearest face
                    float nx, ny, nz;
                    if (exposeLead) {
                        nx = mvx / vmag;
                        ny = mvy / vmag;
                        nz = mvz / vmag;
                    } else {
                        float[] nrm = nearestFace(px, py, pz, minx, miny, minz, maxx, maxy, maxz);
                        nx = nrm[0];
                        ny = nrm[1];
                        nz = nrm[2];
                    }
                    float[] r;
                    // The boundary is applied in the mover's frame and the mover velocity is added
                    // back below. A full stop there therefore means moving with the mover.
                    float mgx = gvx[idx] - mvx, mgy = gvy[idx] - mvy, mgz = gvz[idx] - mvz;
                    if (m.soft) {
                        // soft movers only cancel the approaching normal component; tangential
                        // motion is kept
                        float vn = mgx * nx + mgy * ny + mgz * nz;
                        if (vn < 0) {
                            mgx -= vn * nx;
                            mgy -= vn * ny;
                            mgz -= vn * nz;
                        }
                        r = new float[]{mgx, mgy, mgz};
                    } else {
                        r = boundary(mgx, mgy, mgz, nx, ny, nz, gm[idx], dt,
                                m.sticky ? mat.stickyAdhesion : mat.adhesion, m.sticky ? 1e9f : mat.friction);
                    }
                    gvx[idx] = r[0] + mvx;
                    gvy[idx] = r[1] + mvy;
                    gvz[idx] = r[2] + mvz;
                    ix += gm[idx] * (gvx[idx] - ovx);
                    iy += gm[idx] * (gvy[idx] - ovy);
                    iz += gm[idx] * (gvz[idx] - ovz);
                    ms += gm[idx];
                }
            }
        }
        m.impulseX += ix;
        m.impulseY += iy;
        m.impulseZ += iz;
        // This is a maximum over calls, not a sum, so repeated substeps do not inflate it.
        m.touchedMass = Math.max(m.touchedMass, ms);
    }

    private static float[] nearestFace(float px, float py, float pz, float minx, float miny, float minz, float maxx, float maxy, float maxz) {
        float d = px - minx, nx = -1, ny = 0, nz = 0;
        // Strict comparisons make ties go to the earlier face in the order -x, +x, -y, +y, -z, +z.
        if (maxx - px < d) {
            d = maxx - px;
            nx = 1;
            ny = 0;
            nz = 0;
        }
        if (py - miny < d) {
            d = py - miny;
            nx = 0;
            ny = -1;
            nz = 0;
        }
        if (maxy - py < d) {
            d = maxy - py;
            nx = 0;
            ny = 1;
            nz = 0;
        }
        if (pz - minz < d) {
            d = pz - minz;
            nx = 0;
            ny = 0;
            nz = -1;
        }
        if (maxz - pz < d) {
            nx = 0;
            ny = 0;
            nz = 1;
        }
        return new float[]{nx, ny, nz};
    }

    /** G2P (APIC) + deformation + plasticity + advection + collisions for a particle range. */
    private void g2p(int t, int s, int end, float dt, float fAfter, StaticWorld world, List<Mover> movers) {
        int gz = this.gz, gsl = gy * gz;
        float f4 = 4f * invDx * invDx, dx_ = dx;
        float mu = mat.shear, yield = (float) Math.sqrt(2.0 / 3.0) * mat.yield, eta = mat.flowViscosity;
        // This is the mass of one fully seeded cell (perAxis³ particles). fill is 1 at seeding
        // density, e.g. 8 particles per cell with perAxis 2.
        float invMassVol = 1f / (pMass * perAxis * perAxis * perAxis);
        // These margins keep the 3-node stencil inside the grid. For example, x at minx gives grid
        // coordinate 1.01 - 0.5 = 0.51, so the base is 0. x at maxx gives gx - 1.8, so the base is
        // gx - 3 and the last node is gx - 1. For y (origin a quarter cell up) the same bounds
        // give bases 0 and gy - 3.
        float minx = rx0 + 1.01f * dx, miny = ry0 + 1.01f * dx, minz = rz0 + 1.01f * dx;
        float maxx = rx0 + rsx - 1.3f * dx;
        float maxy = ry0 + rsy - 1.3f * dx;
        float maxz = rz0 + rsz - 1.3f * dx;
        float tmax = 0f;
        int proj = 0;
        int p9, p6, p3, bx, by, bz, bi;
        float vx, vy, vz, gx, gy2, gz2, fx0, fy, fz;
        float Nx0, Nx1, Nx2, Ny0, Ny1, Ny2, Nz0, Nz1, Nz2;
        float wi, wij, w, gax, gay, gaz;

        for (int p = s; p < end; p++) {
            float lgxx = 0, lgxy = 0, lgxz = 0, lgyx = 0, lgyy = 0, lgyz = 0, lgzx = 0, lgzy = 0, lgzz = 0;
            float mw = 0f;
            p9 = p * 9;
            p6 = p * 6;
            vx = vy = vz = 0f;
            p3 = p * 3;
            gx = (x[p3] - gox) * invDx;
            fx0 = gx - (bx = (int) Math.floor(gx - 0.5f));
            gy2 = (x[p3 + 1] - goy) * invDx;
            fy = gy2 - (by = (int) Math.floor(gy2 - 0.5f));
            gz2 = (x[p3 + 2] - goz) * invDx;
            fz = gz2 - (bz = (int) Math.floor(gz2 - 0.5f));
            Nx0 = 0.5f * (1.5f - fx0) * (1.5f - fx0);
            Nx1 = 0.75f - (fx0 - 1f) * (fx0 - 1f);
            Nx2 = 0.5f * (fx0 - 0.5f) * (fx0 - 0.5f);
            Ny0 = 0.5f * (1.5f - fy) * (1.5f - fy);
            Ny1 = 0.75f - (fy - 1f) * (fy - 1f);
            Ny2 = 0.5f * (fy - 0.5f) * (fy - 0.5f);
            Nz0 = 0.5f * (1.5f - fz) * (1.5f - fz);
            Nz1 = 0.75f - (fz - 1f) * (fz - 1f);
            Nz2 = 0.5f * (fz - 0.5f) * (fz - 0.5f);
            bi = bx * gsl + by * gz + bz;
            for (int i = 0; i < 3; i++) {
                wi = i == 0 ? Nx0 : i == 1 ? Nx1 : Nx2;
                float dxv = (i - fx0) * dx_;
                for (int j = 0; j < 3; j++) {
                    wij = wi * (j == 0 ? Ny0 : j == 1 ? Ny1 : Ny2);
                    float dyv = (j - fy) * dx_;
                    int cBase = bi + i * gsl + j * gz;
                    for (int k = 0; k < 3; k++) {
                        w = wij * (k == 0 ? Nz0 : k == 1 ? Nz1 : Nz2);
                        float dzv = (k - fz) * dx_;
                        int ci = cBase + k;
                        gax = w * gvx[ci];
                        gay = w * gvy[ci];
                        gaz = w * gvz[ci];
                        mw += w * gm[ci];
                        vx += gax;
                        vy += gay;
                        vz += gaz;
                        lgxx += gax * dxv;
                        lgxy += gax * dyv;
                        lgxz += gax * dzv;
                        lgyx += gay * dxv;
                        lgyy += gay * dyv;
                        lgyz += gay * dzv;
                        lgzx += gaz * dxv;
                        lgzy += gaz * dyv;
                        lgzz += gaz * dzv;
                    }
                }
            }
            // C = 4/dx^2 * sum(w v d)
            lgxx *= f4;
            lgxy *= f4;
            lgxz *= f4;
            lgyx *= f4;
            lgyy *= f4;
            lgyz *= f4;
            lgzx *= f4;
            lgzy *= f4;
            lgzz *= f4;

            // fill feeds the surface-tension term of the next P2G pass.
            fill[p] = mw * invMassVol;
            // advect
            float nx = x[p3] + dt * vx, ny = x[p3 + 1] + dt * vy, nz = x[p3 + 2] + dt * vz;
            // B' = (I + dt C) B (I + dt C)^T
            float lxx = 1 + dt * lgxx, lxy = dt * lgxy, lxz = dt * lgxz, lyx = dt * lgyx,
                    lyy = 1 + dt * lgyy, lyz = dt * lgyz, lzx = dt * lgzx, lzy = dt * lgzy,
                    lzz = 1 + dt * lgzz;
            // A = (I + dt C) B
            float bxx = B[p6], byy = B[p6 + 1], bzz = B[p6 + 2], bxy = B[p6 + 3], bxz = B[p6 + 4], byz = B[p6 + 5];
            float axx = lxx * bxx + lxy * bxy + lxz * bxz, axy = lxx * bxy + lxy * byy + lxz * byz,
                    axz = lxx * bxz + lxy * byz + lxz * bzz, ayx = lyx * bxx + lyy * bxy + lyz * bxz,
                    ayy = lyx * bxy + lyy * byy + lyz * byz, ayz = lyx * bxz + lyy * byz + lyz * bzz,
                    azx = lzx * bxx + lzy * bxy + lzz * bxz, azy = lzx * bxy + lzy * byy + lzz * byz,
                    azz = lzx * bxz + lzy * byz + lzz * bzz;
            // B' = A (I + dt C)^T
            float gxx_ = axx * lxx + axy * lxy + axz * lxz, gyy_ = ayx * lyx + ayy * lyy + ayz * lyz,
                    gzz_ = azx * lzx + azy * lzy + azz * lzz;
            float gxy_ = axx * lyx + axy * lyy + axz * lyz, gxz_ = axx * lzx + axy * lzy + axz * lzz,
                    gyz_ = ayx * lzx + ayy * lzy + ayz * lzz;
            // reject degenerate or inverted trials and NaN motion
            float det2 = gxx_ * (gyy_ * gzz_ - gyz_ * gyz_) - gxy_ * (gxy_ * gzz_ - gyz_ * gxz_)
                    + gxz_ * (gxy_ * gyz_ - gyy_ * gxz_);
            // Checking the sum catches a NaN in any of the six values, and also an inf + -inf
            // pair.
            boolean valid = det2 > 1e-4f && !Float.isNaN(nx + ny + nz + vx + vy + vz);
            if (valid) {
                // clamp det B to [0.25, 4] by a uniform rescale
                float detB = det2;
                // Scaling every entry by c multiplies the determinant by c^3. For example, detB =
                // 8 gives corr = cbrt(0.5) ≈ 0.794 and a new det of 4.
                if (detB < 0.25f || detB > 4f) {
                    float detC = Math.clamp(detB, 0.25f, 4f);
                    float corr = (float) Math.cbrt(detC / detB);
                    gxx_ *= corr;
                    gyy_ *= corr;
                    gzz_ *= corr;
                    gxy_ *= corr;
                    gxz_ *= corr;
                    gyz_ *= corr;
                    detB = detC;
                }
                // plasticity: deviatoric part of the isochoric B against the yield stress;
                // the excess is relaxed at a rate limited by the flow viscosity, then the
                // result is rescaled to keep det B
                float jm13b = (float) Math.cbrt(1.0 / detB);
                // trB is the mean diagonal of the isochoric B (det scaled to 1). The deviator d is
                // measured around it, and trB is also reused as the shear modulus factor below.
                float trB = (gxx_ + gyy_ + gzz_) * (1f / 3f) * jm13b;
                float dxx = gxx_ * jm13b - trB, dyy = gyy_ * jm13b - trB, dzz = gzz_ * jm13b - trB;
                float dxy = gxy_ * jm13b, dxz = gxz_ * jm13b, dyz = gyz_ * jm13b;
                float dnorm = mu * (float) Math.sqrt(dxx * dxx + dyy * dyy + dzz * dzz + 2f * (dxy * dxy + dxz * dxz + dyz * dyz));
                float excess = dnorm - yield;
                if (excess > 0f) {
                    float modulus = mu * trB;
                    // With eta = 0, scale becomes yield / dnorm and the deviator lands exactly on
                    // the yield surface. A larger flow viscosity removes only part of the excess
                    // per substep.
                    float gammadot = excess / (2f * modulus + eta / dt);
                    float scale = 1f - 2f * modulus * gammadot / dnorm;
                    float ndxx = dxx * scale, ndyy = dyy * scale, ndzz = dzz * scale, ndxy = dxy * scale, ndxz = dxz * scale, ndyz = dyz * scale;
                    float sxx = ndxx + trB, syy = ndyy + trB, szz = ndzz + trB;
                    float detS = sxx * (syy * szz - ndyz * ndyz) - ndxy * (ndxy * szz - ndyz * ndxz)
                            + ndxz * (ndxy * ndyz - syy * ndxz);
                    // Scaling all six entries by stretch multiplies the determinant by stretch^3,
                    // which restores det B to detB after the deviator was shrunk.
                    float stretch = (float) Math.cbrt(detB / Math.max(detS, 1e-6f));
                    gxx_ = sxx * stretch;
                    gyy_ = syy * stretch;
                    gzz_ = szz * stretch;
                    gxy_ = ndxy * stretch;
                    gxz_ = ndxz * stretch;
                    gyz_ = ndyz * stretch;
                }
            }
            if (!valid) {
                // invalid trial: keep the position, drop the velocity, reset B and C
                nx = x[p3];
                ny = x[p3 + 1];
                nz = x[p3 + 2];
                vx = vy = vz = 0f;
                gxx_ = gyy_ = gzz_ = 1f;
                gxy_ = gxz_ = gyz_ = 0f;
                C[p9] = C[p9 + 1] = C[p9 + 2] = C[p9 + 3] = C[p9 + 4] = C[p9 + 5] = C[p9 + 6] = C[p9 + 7] = C[p9 + 8] = 0f;
            } else {
                // store the new APIC matrix
                C[p9] = lgxx;
                C[p9 + 1] = lgxy;
                C[p9 + 2] = lgxz;
                C[p9 + 3] = lgyx;
                C[p9 + 4] = lgyy;
                C[p9 + 5] = lgyz;
                C[p9 + 6] = lgzx;
                C[p9 + 7] = lgzy;
                C[p9 + 8] = lgzz;
            }
            B[p6] = gxx_;
            B[p6 + 1] = gyy_;
            B[p6 + 2] = gzz_;
            B[p6 + 3] = gxy_;
            B[p6 + 4] = gxz_;
            B[p6 + 5] = gyz_;
            x[p3] = nx;
            x[p3 + 1] = ny;
            x[p3 + 2] = nz;
            this.v[p3] = vx;
            this.v[p3 + 1] = vy;
            this.v[p3 + 2] = vz;

            // collision: movers, then the world snapshot, projecting the position and
            // removing velocity into the hit face
            int mc = movers.size();
            // Movers run first and the world last, so the world snapshot has the final say on
            // position.
            for (int mi = 0; mi < mc; mi++) if (pushOutOfMover(movers.get(mi), p3, fAfter)) proj++;
            int face = world.pushOut(x, p3);
            if (face >= 0) {
                proj++;
                // For even faces the axis (face / 2) velocity is capped at 0 from above, and for
                // odd faces from below. Any other non-negative value stops the particle.
                switch (face) {
                    case 0 -> this.v[p3] = Math.min(this.v[p3], 0f);
                    case 1 -> this.v[p3] = Math.max(this.v[p3], 0f);
                    case 2 -> this.v[p3 + 1] = Math.min(this.v[p3 + 1], 0f);
                    case 3 -> this.v[p3 + 1] = Math.max(this.v[p3 + 1], 0f);
                    case 4 -> this.v[p3 + 2] = Math.min(this.v[p3 + 2], 0f);
                    case 5 -> this.v[p3 + 2] = Math.max(this.v[p3 + 2], 0f);
                    default -> this.v[p3 + 2] = this.v[p3 + 1] = this.v[p3] = 0f;
                }
            }
            // region clamp (defensive)
            if (x[p3] < minx || x[p3] > maxx || x[p3 + 1] < miny || x[p3 + 1] > maxy ||
                    x[p3 + 2] < minz || x[p3 + 2] > maxz) {
                // A clamped particle also loses all velocity.
                x[p3] = Math.clamp(x[p3], minx, maxx);
                x[p3 + 1] = Math.clamp(x[p3 + 1], miny, maxy);
                x[p3 + 2] = Math.clamp(x[p3 + 2], minz, maxz);
                this.v[p3] = this.v[p3 + 1] = this.v[p3 + 2] = 0f;
            }
            float sp = this.v[p3] * this.v[p3] + this.v[p3 + 1] * this.v[p3 + 1] + this.v[p3 + 2] * this.v[p3 + 2];
            // Squared speed is tracked here. The square root is taken once per range.
            if (sp > tmax) tmax = sp;
        }
        tMax[t] = Math.max(tMax[t], (float) Math.sqrt(tmax));
        tProjected[t] += proj;
    }

    /** If the particle is inside the mover's box at its interpolated pose, pushes it out through
     *  one face and lets it move away at least as fast as the mover; sticky movers carry it. */
    private boolean pushOutOfMover(Mover m, int p3, float f) {
        float minx = m.x0 + f * m.dx, miny = m.y0 + f * m.dy, minz = m.z0 + f * m.dz,
                maxx = m.x1 + f * m.dx, maxy = m.y1 + f * m.dy, maxz = m.z1 + f * m.dz;
        float px = x[p3], py = x[p3 + 1], pz = x[p3 + 2];
        if (px <= minx || px >= maxx || py <= miny || py >= maxy || pz <= minz || pz >= maxz)
            return false;
        float mvx = m.dx / TICK, mvy = m.dy / TICK, mvz = m.dz / TICK;
        int face;
        boolean push;
        float speed = (float) Math.sqrt(mvx * mvx + mvy * mvy + mvz * mvz);
        // This uses the same lead test as moverBoundary, so grid and particle handling agree on
        // which movers push along their motion.
        if (!m.soft && (m.press ? mvy < -1e-4f : speed > 0.5f)) {
            // moving hard mover: push out through the face along its dominant motion axis
            float axv = Math.abs(mvx), ayv = Math.abs(mvy), azv = Math.abs(mvz);
            // Ties pick x over y over z.
            face = axv >= ayv && axv >= azv ? 0 : ayv >= azv ? 1 : 2;
            float vc = face == 0 ? mvx : face == 1 ? mvy : mvz;
            push = vc > 0;
        } else {
            float[] d = {px - minx, maxx - px, py - miny, maxy - py, pz - minz, maxz - pz};
            face = 0;
            for (int i = 1; i < 6; i++) if (d[i] < d[face]) face = i;
            // Even d indices measure distance to min faces and odd ones to max faces. The lowest
            // index wins ties, and face / 2 is the axis.
            push = (face & 1) == 1;
            face >>>= 1;
        }
        // place the particle just past the face
        x[p3 + face] = face == 0 ? (push ? maxx + 1e-3f : minx - 1e-3f)
                : face == 1 ? (push ? maxy + 1e-3f : miny - 1e-3f)
                : (push ? maxz + 1e-3f : minz - 1e-3f);
        // The 1e-3 offset places the particle past the face, so the strict inside test no longer
        // catches it at this pose.
        float moverVc = face == 0 ? mvx : face == 1 ? mvy : mvz;
        // Exiting through a max face keeps the axis velocity at least the mover's. Exiting through
        // a min face keeps it at most the mover's.
        if (push) v[p3 + face] = Math.max(v[p3 + face], moverVc);
        else v[p3 + face] = Math.min(v[p3 + face], moverVc);
        // Sticky movers overwrite the whole velocity, including the clamp above.
        if (m.sticky) {
            // sticky movers carry the material with them
            v[p3] = mvx;
            v[p3 + 1] = mvy;
            v[p3 + 2] = mvz;
        }
        return true;
    }
}
