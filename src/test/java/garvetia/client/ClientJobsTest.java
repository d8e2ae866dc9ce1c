/*
 * Drives the mod end to end through TestHost: a press crushes a block, each test steps the server
 * level and the client by ticks and rendered frames, then reads what reached the client through
 * BodyClient data, PressRenderer state, per-render-type vertex counts in a Minecraft.Frame and the
 * sound manager's playing list. Every test builds its own TestHost, while startMod runs once for
 * the class.
 */
package garvetia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import garvetia.BodyStatePayload;
import garvetia.CrushBody;
import garvetia.GarvetiaMod;
import garvetia.PressBlockEntity;
import garvetia.PressBlockEntity.Phase;
import garvetia.TestHost;

/** Body snapshots, body and press rendering and the pump sound through GarvetiaClient and the host's client ticks and frames. */
class ClientJobsTest {
    /**
     * Render type suffix of the block atlas; frame vertex counts are keyed by renderer name plus
     * this text.
     */
    static final String ATLAS = " entity_cutout(minecraft:textures/atlas/blocks.png)";

    @BeforeAll
    static void start() throws Exception {
        TestHost.startMod(null);
    }

    static <T> T find(Collection<Entity> entities, Class<T> type) {
        // First entity of the given type in the collection's iteration order, or null when there
        // is none.
        return entities.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    /** Sets the block at x 63 0 under a press at x 64 0 and starts it. */
    static void crush(TestHost h, int x, Block block) {
        h.startPress(x, 0, block);
    }

    /** Body snapshots reach BodyClient: held until the client body exists, then applied each tick; unclaimed ones age out. */
    @Test
    void bodyStateReachesClient() {
        TestHost h = new TestHost();
        crush(h, 0, Blocks.IRON_BLOCK);
        CrushBody server = null;
        // Ticks the server up to 60 times until the body exists; the client ticks only while the
        // body is still missing, so it has run no tick since the spawn.
        for (int t = 0; t < 60 && server == null; t++) {
            h.level.tick();
            server = find(h.level.getAllEntities(), CrushBody.class);
            if (server == null) h.client.runTick();
        }
        assertNotNull(server);
        // With no client tick since the spawn, the client level has no entity with that id yet.
        assertNull(h.client.level.getEntity(server.getId()));
        // This tick brings the body in and applies the held snapshot, which is why version is 1.
        h.client.runTick();
        CrushBody body = (CrushBody) h.client.level.getEntity(server.getId());
        BodyClient.Data d = BodyClient.data(body);
        assertEquals(1, d.version);
        assertEquals(server.particleCount(), d.n);
        // Five more ticks give version 6, one snapshot applied per tick.
        h.tick(5);
        assertEquals(6, d.version);
        assertEquals(server.getX(), body.getX(), 0.01);
        assertEquals(server.getBoundingBox().maxY, body.getBoundingBox().maxY, 0.01);
        // unclaimed snapshots: kept for 100 ticks, dropped on the 101st
        CrushBody a = GarvetiaMod.BODY.create(h.client.level, EntitySpawnReason.LOAD);
        CrushBody b = GarvetiaMod.BODY.create(h.client.level, EntitySpawnReason.LOAD);
        a.setId(9001);
        b.setId(9002);
        // Ids 9001 and 9002, origin (5, 63, 5), two points at (0, 0, 0) and (1, 1, 1) as shorts in
        // 256ths; a and b are never added to the client level.
        for (CrushBody e : new CrushBody[] {a, b}) {
            ServerPlayNetworking.send(h.player, new BodyStatePayload(e.getId(), 5, 63, 5, (byte) 2, (byte) 2, (byte) 8,
                    new short[] {0, 0, 0, 256, 256, 256}, new short[0]));
        }
        for (int i = 0; i < 100; i++) h.client.runTick();
        // Since the bodies are not in the level, their client tick is run by hand through the
        // hook; after 100 ticks a's snapshot is still held and claimed here.
        GarvetiaMod.CLIENT_HOOKS.clientTick(a);
        assertEquals(2, BodyClient.data(a).n);
        // 5.5 is origin x 5 plus 0.5, halfway between the points' x of 0 and 1.
        assertEquals(5.5, a.getX(), 1e-6);
        // The 101st tick drops b's unclaimed snapshot, so its client tick finds nothing.
        h.client.runTick();
        GarvetiaMod.CLIENT_HOOKS.clientTick(b);
        assertNull(BodyClient.data(b));
    }

    /** A solid body draws its SolidMesher mesh lit from the level; a gel body its GelMesher mesh with the slime texture. */
    @Test
    void bodiesRender() {
        TestHost h = new TestHost();
        h.set(0, 63, -2, Blocks.GLOWSTONE);
        crush(h, 0, Blocks.IRON_BLOCK);
        crush(h, 4, Blocks.SLIME_BLOCK);
        h.tick(30);
        Minecraft.Frame frame = h.client.renderFrame(1f);
        assertEquals(6144, frame.vertices.get("BodyRenderer" + ATLAS));
        CrushBody iron = null, slime = null;
        for (Entity e : h.client.level.entitiesForRendering()) {
            if (e instanceof CrushBody c) {
                if (BodyClient.isGel(c)) slime = c;
                else iron = c;
            }
        }
        SolidMesher.Mesh mesh = BodyClient.data(iron).solidMesh;
        Set<Integer> blockLight = new HashSet<>();
        // Block light sits in bits 4 to 7 of packed light; 14 beside the glowstone and 0 elsewhere
        // shows the mesh takes its light from the level.
        for (int i = 0; i < mesh.quads * 4; i++) blockLight.add(mesh.light[i] >> 4 & 15);
        assertTrue(blockLight.contains(14) && blockLight.contains(0), blockLight.toString());
        var sprite = BodyClient.data(iron).faces.particle;
        for (int i = 0; i < mesh.quads * 4; i++) {
            // Eight floats per vertex with u and v at 6 and 7; each must lie inside the block's
            // particle sprite.
            float u = mesh.v[i * 8 + 6], v = mesh.v[i * 8 + 7];
            assertTrue(u >= sprite.getU0() && u <= sprite.getU1() && v >= sprite.getV0() && v <= sprite.getV1(), u + " " + v);
        }
        int gel = BodyClient.data(slime).gelMesh.quads * 4;
        assertTrue(gel > 0);
        assertEquals(gel, frame.vertices.get("BodyRenderer entity_translucent(garvetia:textures/entity/slime_gel.png)"));
    }

    /** The plate at the interpolated extension, the rod once the plate is below the block's top, lit around the plate. */
    @Test
    void pressRenders() {
        TestHost h = new TestHost();
        h.set(2, 64, 0, Blocks.GLOWSTONE);
        h.set(0, 65, 0, GarvetiaMod.PRESS);
        PressBlockEntity press = h.press(0, 65, 0);
        h.command("garvetia start 0 65 0");
        PressRenderer r = new PressRenderer(null);
        PressRenderer.State s = r.createRenderState();
        Set<Integer> counts = new HashSet<>();
        Set<Integer> lights = new HashSet<>();
        int ticks = 0;
        do {
            float before = press.ext();
            h.tick(1);
            PressBlockEntity client = (PressBlockEntity) h.client.level.getBlockEntity(press.getBlockPos());
            int n = h.client.renderFrame(1f).vertices.get("PressRenderer" + ATLAS);
            r.extractRenderState(client, s, 1f, Vec3.ZERO, null);
            // At partial tick 1 the client shows the server extension from before this tick, one
            // tick behind.
            assertEquals(before, s.ext, 1e-6);
            // 24 vertices are the plate alone, 48 add the rod once the extension passes 0.228.
            assertEquals(before > 0.228f ? 48 : 24, n, "ext " + before);
            counts.add(n);
            lights.add(s.plateLight >> 4 & 15);
        } while (press.phase() != Phase.IDLE && ++ticks < 400);
        assertEquals(Set.of(24, 48), counts);
        assertEquals(Set.of(0, 14), lights);
    }

    /** One pump loop per running press; its volume rises while the press runs and it stops after the press is idle. */
    @Test
    void pumpSoundFollowsPress() {
        TestHost h = new TestHost();
        h.set(0, 65, 0, GarvetiaMod.PRESS);
        PressBlockEntity press = h.press(0, 65, 0);
        h.command("garvetia start 0 65 0");
        h.tick(1);
        SoundInstance sound = h.client.getSoundManager().playing().getFirst();
        assertTrue(sound instanceof PressLoopSound);
        float v = sound.getVolume();
        for (int t = 0; t < 400 && press.phase() != Phase.IDLE; t++) {
            // Ten ticks in, the loop must be louder by more than 0.2 than at its start.
            if (t == 10) assertTrue(sound.getVolume() > v + 0.2f, "volume " + sound.getVolume());
            assertEquals(List.of(sound), h.client.getSoundManager().playing());
            h.tick(1);
        }
        assertEquals(List.of(sound), h.client.getSoundManager().playing());
        // The loop outlives the press going idle and is gone within 15 more ticks; a restart then
        // plays a new instance.
        h.tick(15);
        assertEquals(List.of(), h.client.getSoundManager().playing());
        h.command("garvetia start 0 65 0");
        h.tick(1);
        SoundInstance again = h.client.getSoundManager().playing().getFirst();
        assertTrue(again != sound && again instanceof PressLoopSound);
    }
}
