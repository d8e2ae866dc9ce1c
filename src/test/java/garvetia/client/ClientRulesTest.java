package garvetia.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;

import garvetia.BodyStatePayload;
import garvetia.CrushBody;
import garvetia.GarvetiaMod;
import garvetia.PressBlockEntity;
import garvetia.TestHost;

/** Rules the client side rests on: BodyClient snapshots, PressRenderer.ext, BlockFaces UVs. */
class ClientRulesTest {
    static final byte PLAIN = 0, KEY = 2;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        TestHost.startMod(null);
        mc = new TestHost().client;
    }

    /** A one-point snapshot at (x, 0, 0) with origin (ox, 63, 0), rest at (r, 0, 0) unless r < 0. */
    static BodyStatePayload snap(int id, int ox, byte flags, float x, float r) {
        return new BodyStatePayload(id, ox, 63, 0, flags, (byte) 2, (byte) 8, new short[] {(short) (x * 256), 0, 0},
                r < 0 ? new short[0] : new short[] {(short) (r * 256), 0, 0});
    }

    /** Rule: for a body not yet known, a held keyframe is replaced only by a keyframe, a plain snapshot by any. */
    @Test
    void pendingKeyframeRules() {
        CrushBody body = GarvetiaMod.BODY.create(mc.level, EntitySpawnReason.LOAD);
        float[][] cases = {{KEY, 1, PLAIN, 2, 1}, {KEY, 1, PLAIN, 2, KEY, 3, 3}, {PLAIN, 1, PLAIN, 2, 2}, {PLAIN, 1, KEY, 2, 2}};
        int id = 8000;
        for (float[] c : cases) {
            body.setId(++id);
            for (int i = 0; i + 1 < c.length; i += 2) BodyClient.accept(mc, snap(id, 0, (byte) c[i], c[i + 1], -1));
            BodyClient.clientTick(body);
            assertEquals(c[c.length - 1], BodyClient.data(body).cur[0], java.util.Arrays.toString(c));
        }
    }

    /** Rule: a plain snapshot lerps from the last (a keyframe, resize or moved origin not) in the tick after arrival; rest rules. */
    @Test
    void applyAndAlpha() {
        CrushBody body = GarvetiaMod.BODY.create(mc.level, EntitySpawnReason.LOAD);
        BodyClient.ticks = 10;
        BodyClient.apply(body, snap(1, 0, KEY, 1, 0.5f));
        BodyClient.Data d = BodyClient.data(body);
        BodyClient.ticks = 20;
        BodyClient.apply(body, snap(1, 0, PLAIN, 2, -1));
        assertEquals(1, d.prev[0]);
        assertEquals(2, d.cur[0]);
        assertEquals(0.5f, d.rest[0]);
        assertEquals(0f, BodyClient.alpha(d, 0.9f));
        BodyClient.ticks = 21;
        assertEquals(0.5f, BodyClient.alpha(d, 0.5f));
        BodyClient.ticks = 22;
        assertEquals(1f, BodyClient.alpha(d, 0f));
        BodyClient.ticks = 40;
        assertEquals(1f, BodyClient.alpha(d, 0.5f));
        BodyClient.apply(body, snap(1, 0, KEY, 3, -1));
        assertEquals(3, d.prev[0]);
        BodyClient.apply(body, snap(1, 4, PLAIN, 5, -1));
        assertEquals(5, d.prev[0]);
        assertEquals(4 + 5, body.getX(), 1e-6);
        int rv = d.restVersion;
        BodyClient.apply(body, new BodyStatePayload(1, 4, 63, 0, PLAIN, (byte) 2, (byte) 8, new short[] {256, 0, 0, 512, 0, 0}, new short[0]));
        assertArrayEquals(new float[] {1, 0, 0, 2, 0, 0}, d.rest);
        assertEquals(rv + 1, d.restVersion);
    }

    /** Rule: PressRenderer.ext shows the previous extension in the arrival tick, lerps in the next, then holds the newest. */
    @Test
    void pressExtInterpolation() {
        PressBlockEntity p = new PressBlockEntity(BlockPos.ZERO, GarvetiaMod.PRESS.defaultBlockState());
        p.clientPrev = 0.2f;
        p.clientCur = 0.6f;
        p.clientArrival = 100;
        float[][] cases = {{100, 0.7f, 0.2f}, {101, 0.25f, 0.3f}, {102, 0f, 0.6f}, {110, 0.5f, 0.6f}};
        for (float[] c : cases) {
            GarvetiaMod.clientTicks = (int) c[0];
            assertEquals(c[2], PressRenderer.ext(p, c[1]), 1e-6, "tick " + c[0]);
        }
    }

    /** Rule: BlockFaces.uv projects a point onto a face's quad (unclamped); innerUv picks the dominant normal axis and clamps. */
    @Test
    void blockFacesUv() {
        BlockFaces f = BlockFaces.of(GarvetiaMod.PRESS.defaultBlockState(), mc.level, BlockPos.ZERO);
        TextureAtlasSprite s = f.particle;
        float[] out = new float[2];
        // {dir, x, y, z, u, v}: UP spans x then z, NORTH runs from x 1 and y 1, EAST from z 1 and y 1
        float[][] faces = {{1, 0.25f, 1, 0.75f, 0.25f, 0.75f}, {2, 0.25f, 0.75f, 0, 0.75f, 0.25f},
            {5, 1, 0.5f, 0.2f, 0.8f, 0.5f}, {1, 1.5f, 1, 0, 1.5f, 0}};
        for (float[] c : faces) {
            f.uv((int) c[0], c[1], c[2], c[3], out, 0);
            assertArrayEquals(new float[] {s.getU(c[4]), s.getV(c[5])}, out, 1e-6f, "face " + c[0]);
        }
        // {nx, ny, nz, u, v} for the point (0.2, 0.3, 0.4): y gives (x, z), x gives (z, 1-y), z gives (x, 1-y)
        float[][] inner = {{0, 1, 0, 0.2f, 0.4f}, {1, 0, 0.5f, 0.4f, 0.7f}, {0.2f, 0, -1, 0.2f, 0.7f},
            {1, -1, 0, 0.2f, 0.4f}, {-1, 0, 1, 0.4f, 0.7f}};
        for (float[] c : inner) {
            f.innerUv(0.2f, 0.3f, 0.4f, c[0], c[1], c[2], out, 0);
            assertArrayEquals(new float[] {s.getU(c[3]), s.getV(c[4])}, out, 1e-6f, "normal " + c[0] + " " + c[1] + " " + c[2]);
        }
        f.innerUv(1.5f, 0.3f, -0.5f, 0, 1, 0, out, 0);
        assertArrayEquals(new float[] {s.getU(1), s.getV(0)}, out, 1e-6f);
    }
}
