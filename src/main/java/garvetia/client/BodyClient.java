package garvetia.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

import garvetia.BodyStatePayload;
import garvetia.CrushBody;
import garvetia.CrushMaterial;

/** Client mirror of body snapshots and their meshes. Snapshots for bodies not yet present are
 *  held until the body ticks on the client or they age out. */
public final class BodyClient {
    /**
     * Client tick counter. It drives both pending ageing and the arrival time used for lerping.
     */
    static int ticks;

    public static final class Data {
        // current snapshot (arrival) plus the previous one; rendering lerps between them
        int ox, oy, oz;              // origin at the last arrival
        /**
         * Point count. Position arrays hold n * 3 floats.
         */
        int n;
        int perAxis = 2;
        int cellsPerBlock = 8;
        float[] prev = new float[0], cur = new float[0];
        float[] rest = new float[0];
        float[] now = new float[0];  // scratch: the interpolated positions being meshed
        int version, arrival;
        int restVersion;             // bumped when `rest` updates; drives rebinding of the solid mesher
        boolean sleeping;
        final float[] bounds = new float[6]; // min xyz, max xyz, local space
        double cx, cz;                       // mean x/z of the current positions
        final SolidMesher solid = new SolidMesher();
        final SolidMesher.Mesh solidMesh = new SolidMesher.Mesh();
        int boundRest = -1, faceSource = -1; // bind inputs seen; rebuild faces when either changes
        BlockFaces faces;
        final GelMesher.Mesh gelMesh = new GelMesher.Mesh();
        int meshVersion = -1;
        float meshAlpha = -1;
    }

    /**
     * Newest snapshot per entity id that has no body yet. PENDING_AGE holds the tick it was last
     * refreshed.
     */
    private static final Map<Integer, BodyStatePayload> PENDING = new HashMap<>();
    private static final Map<Integer, Integer> PENDING_AGE = new HashMap<>();
    private static final GelMesher GEL = new GelMesher();
    /**
     * Memo reused by every light call and cleared at the start of each one, so calls must not
     * overlap.
     */
    private static final Map<Long, Integer> LIGHT = new HashMap<>();

    private BodyClient() {
    }

    /** Ages pending snapshots; a body that never shows up must not park one forever. */
    public static void startTick() {
        ticks++;
        Iterator<Map.Entry<Integer, Integer>> it = PENDING_AGE.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Dropped once more than 100 ticks pass with no snapshot for that id.
            if (ticks - e.getValue() > 100) {
                PENDING.remove(e.getKey());
                it.remove();
            }
        }
    }

    public static void accept(Minecraft mc, BodyStatePayload p) {
        if (mc.level == null) {
            return;
        }
        if (mc.level.getEntity(p.id()) instanceof CrushBody body) {
            // A snapshot held from before the body appeared is older, so the next client tick
            // must not apply it over this one.
            PENDING.remove(p.id());
            PENDING_AGE.remove(p.id());
            apply(body, p);
        } else {
            var prev = PENDING.get(p.id());
            // Flag bit 2 marks a full keyframe. A held keyframe is replaced only by another
            // keyframe, while a plain snapshot replaces a plain one. The age is refreshed either
            // way.
            if (prev == null || (p.flags() & BodyStatePayload.FLAG_FULL) != 0 || (prev.flags() & BodyStatePayload.FLAG_FULL) == 0) {
                PENDING.put(p.id(), p);
            }
            PENDING_AGE.put(p.id(), ticks);
        }
    }

    static Data data(CrushBody body) {
        // Null until the first apply, or when the slot holds some other type.
        return body.clientData instanceof Data d ? d : null;
    }

    static void apply(CrushBody body, BodyStatePayload p) {
        Data d = data(body);
        if (d == null) {
            body.clientData = d = new Data();
        }
        // Flat xyz triples. Any leftover values past the last full triple are ignored.
        int n = p.pos().length / 3;
        // a full keyframe, a resized body or a moved origin sets the previous slot to the same
        // positions so the lerp can't swim across a seam
        boolean hard = (p.flags() & BodyStatePayload.FLAG_FULL) != 0 || n != d.n || p.ox() != d.ox
                || p.oy() != d.oy || p.oz() != d.oz;
        float[] pos = new float[n * 3];
        // Positions arrive in 1/256 block steps, so a raw 384 becomes 1.5.
        float s = 1f / BodyStatePayload.SCALE;
        for (int i = 0; i < n * 3; i++) {
            pos[i] = p.pos()[i] * s;
        }
        // prev takes the old cur array itself. These arrays are only ever replaced, never written
        // in place, so no copy is needed.
        d.prev = hard ? pos : d.cur;
        d.cur = pos;
        // Rest positions are optional. When they are absent and the old ones no longer fit n, the
        // current positions stand in for them. Either case bumps restVersion, which forces a
        // rebind.
        if (p.rest().length == n * 3) {
            float[] rest = new float[n * 3];
            for (int i = 0; i < n * 3; i++) {
                rest[i] = p.rest()[i] * s;
            }
            d.rest = rest;
            d.restVersion++;
        } else if (d.rest.length != n * 3) {
            d.rest = pos.clone();
            d.restVersion++;
        }
        d.n = n;
        d.ox = p.ox();
        d.oy = p.oy();
        d.oz = p.oz();
        // Kept at 1 or more because both values divide into the point radius.
        d.perAxis = Math.max(1, p.perAxis());
        d.cellsPerBlock = Math.max(1, p.cellsPerBlock());
        d.sleeping = (p.flags() & BodyStatePayload.FLAG_SLEEPING) != 0;
        d.version++;
        d.arrival = ticks;
        // The scratch array only grows.
        if (d.now.length < n * 3) {
            d.now = new float[n * 3];
        }
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        double sx = 0, sz = 0;
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 3; k++) {
                // union of both frames: culling must hold for the whole lerp arc
                float lo = Math.min(d.prev[i * 3 + k], d.cur[i * 3 + k]);
                float hi = Math.max(d.prev[i * 3 + k], d.cur[i * 3 + k]);
                if (lo < b[k]) {
                    b[k] = lo;
                }
                if (hi > b[k + 3]) {
                    b[k + 3] = hi;
                }
            }
            sx += d.cur[i * 3];
            sz += d.cur[i * 3 + 2];
        }
        // With no points, the bounds and centre keep their previous values and the shape is left
        // alone.
        if (n > 0) {
            System.arraycopy(b, 0, d.bounds, 0, 6);
            d.cx = sx / n;
            d.cz = sz / n;
        }
        body.setOriginClient(d.ox, d.oy, d.oz);
        if (n > 0) {
            body.setShape(d.bounds, d.cx, d.cz);
        }
    }

    public static void clientTick(CrushBody body) {
        var p = PENDING.remove(body.getId());
        if (p != null) {
            PENDING_AGE.remove(body.getId());
            apply(body, p);
        }
        var d = data(body);
        if (d != null && d.n > 0) {
            body.setShape(d.bounds, d.cx, d.cz); // keep the entity shape in step with the snapshot
        }
    }

    /** Lerp progress across the last send interval, held at the newest snapshot once it is late
     *  rather than extrapolated. */
    static float alpha(Data d, float pt) {
        // A snapshot that arrives on tick T shows prev for the rest of T, lerps during T+1, and
        // holds cur from T+2 on. With T = 10, tick 11 and pt 0.5 give 0.5.
        return Math.clamp(ticks - d.arrival - 1 + pt, 0f, 1f);
    }

    /** World-space visibility box for culling, slightly inflated. */
    static AABB cullBox(CrushBody body) {
        Data d = data(body);
        if (d == null || d.n == 0) {
            return body.getBoundingBox();
        }
        return new AABB(d.ox + d.bounds[0], d.oy + d.bounds[1], d.oz + d.bounds[2],
                d.ox + d.bounds[3], d.oy + d.bounds[4], d.oz + d.bounds[5]).inflate(0.25);
    }

    private static void interpolate(Data d, float a) {
        int n = d.n * 3;
        // Copied exactly at 1, with no float drift.
        if (a >= 1f) {
            System.arraycopy(d.cur, 0, d.now, 0, n);
        } else {
            for (int i = 0; i < n; i++) {
                d.now[i] = d.prev[i] + (d.cur[i] - d.prev[i]) * a;
            }
        }
    }

    /** The solid mesh for this frame, rebuilt only when the snapshot version or the
     *  interpolation progress changed. */
    static SolidMesher.Mesh solidMesh(CrushBody body, float pt) {
        Data d = data(body);
        if (d == null || d.n == 0) {
            return null;
        }
        float a = alpha(d, pt);
        int sourceId = Block.getId(body.source());
        // Faces and the mesher binding are redone when the rest shape or the source block changes,
        // and the mesh is forced to rebuild.
        if (d.boundRest != d.restVersion || d.faceSource != sourceId) {
            ClientLevel level = Minecraft.getInstance().level;
            d.faces = BlockFaces.of(body.source(), level, BlockPos.containing(body.position()));
            // With 8 cells per block and 2 per axis, the radius is 1/16.
            float radius = 1f / (d.cellsPerBlock * d.perAxis);
            d.solid.bind(d.rest, d.n, radius, d.faces);
            d.boundRest = d.restVersion;
            d.faceSource = sourceId;
            d.meshVersion = -1;
        }
        // The mesh is reused for the same snapshot when alpha moved by less than 1e-3, or when
        // both alphas are held at 1.
        if (d.meshVersion == d.version && (Math.abs(d.meshAlpha - a) < 1e-3f || d.meshAlpha >= 1f && a >= 1f)) {
            return d.solidMesh;
        }
        interpolate(d, a);
        d.solid.build(d.now, d.solidMesh);
        // Solid vertices are 8 floats wide with the normal at offsets 3..5, and each quad has 4
        // vertices.
        light(body.level(), d.ox, d.oy, d.oz, d.solidMesh.v, SolidMesher.Mesh.STRIDE, d.solidMesh.quads * 4, d.solidMesh);
        d.meshVersion = d.version;
        d.meshAlpha = a;
        return d.solidMesh;
    }

    static GelMesher.Mesh gelMesh(CrushBody body, float pt) {
        Data d = data(body);
        if (d == null || d.n == 0) {
            return null;
        }
        float a = alpha(d, pt);
        // These are the same cache fields solidMesh uses.
        if (d.meshVersion == d.version && (Math.abs(d.meshAlpha - a) < 1e-3f || d.meshAlpha >= 1f && a >= 1f)) {
            return d.gelMesh;
        }
        interpolate(d, a);
        float radius = 1f / (d.cellsPerBlock * d.perAxis);
        GEL.build(d.now, d.n, d.rest, radius, null, d.gelMesh);
        if (d.gelMesh.light.length < d.gelMesh.quads * 4) {
            // Grows to at least double the old size, so repeated growth stays rare.
            d.gelMesh.light = new int[Math.max(d.gelMesh.quads * 4, d.gelMesh.light.length * 2)];
        }
        // Gel vertices are 9 floats wide.
        light(body.level(), d.ox, d.oy, d.oz, d.gelMesh.v, GelMesher.Mesh.STRIDE, d.gelMesh.quads * 4, d.gelMesh.light);
        d.meshVersion = d.version;
        d.meshAlpha = a;
        return d.gelMesh;
    }

    static boolean isGel(CrushBody body) {
        return body.material().kind == CrushMaterial.Kind.GEL;
    }

    /** Light each vertex from the block it sits in, sampled a fifth of a unit along its normal;
     *  lookups are memoized per call. */
    private static void light(Level level, int ox, int oy, int oz,
                              float[] verts, int stride, int vertexCount, SolidMesher.Mesh into) {
        if (into.light.length < vertexCount) {
            into.light = new int[Math.max(vertexCount, into.light.length * 2)];
        }
        light(level, ox, oy, oz, verts, stride, vertexCount, into.light);
    }

    private static void light(Level level, int ox, int oy, int oz,
                              float[] verts, int stride, int vertexCount, int[] into) {
        LIGHT.clear();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int v = 0; v < vertexCount; v++) {
            int i = v * stride;
            // floor rather than a cast, so negative offsets round down and -0.3 lands in block -1.
            int x = ox + (int) Math.floor(verts[i] + verts[i + 3] * 0.2f);
            int y = oy + (int) Math.floor(verts[i + 1] + verts[i + 4] * 0.2f);
            int z = oz + (int) Math.floor(verts[i + 2] + verts[i + 5] * 0.2f);
            // Many vertices share a block, so each block's light is fetched once per call.
            long key = BlockPos.asLong(x, y, z);
            Integer hit = LIGHT.get(key);
            if (hit == null) {
                pos.set(x, y, z);
                hit = LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, pos),
                        level.getBrightness(LightLayer.SKY, pos));
                LIGHT.put(key, hit);
            }
            into[v] = hit;
        }
    }
}
