/*
 * Crushes a glass block under a press and follows the client shard burst it leaves: it ticks until
 * a ShardBurst is in the client's render list, records each shard's start distance from the column
 * centre and height, then ticks 150 more while tracking the highest rise. Afterwards each shard
 * must sit on the floor, lie farther out than it began and have stopped moving, and the frame's
 * vertex counts must match the triangle total.
 */
package garvetia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.Blocks;

import garvetia.GarvetiaMod;
import garvetia.ShardBurst;
import garvetia.TestHost;

/** A shattered glass block's shard burst on the client. */
class ShardClientTest {
    /** As many shards as the burst's count fly outward, fall and rest on the floor; 4 vertices per triangle, twice with the glass tint. */
    @Test
    void glassBurstFliesAndRests() throws Exception {
        TestHost.startMod(null);
        TestHost h = new TestHost();
        h.startPress(0, 0, Blocks.GLASS);
        ShardBurst burst = null;
        for (int t = 0; t < 200 && burst == null; t++) {
            h.tick(1);
            burst = ClientJobsTest.find(h.client.level.entitiesForRendering(), ShardBurst.class);
        }
        assertNotNull(burst);
        ShardClient.Burst d = ShardClient.data(burst);
        assertEquals(burst.count(), d.shards.length);
        int n = d.shards.length;
        double[] r0 = new double[n], y0 = new double[n];
        for (int i = 0; i < n; i++) {
            // Horizontal distance from the block column's centre at x and z 0.5.
            r0[i] = Math.hypot(d.shards[i].px - 0.5, d.shards[i].pz - 0.5);
            y0[i] = d.shards[i].py;
        }
        double rise = 0;
        for (int t = 0; t < 150; t++) {
            h.tick(1);
            // Largest height gained by any shard over all ticks, so at least one shard was thrown
            // upward.
            for (int i = 0; i < n; i++) rise = Math.max(rise, d.shards[i].y - y0[i]);
        }
        assertTrue(rise > 0.05, "rise " + rise);
        Vector3f v = new Vector3f();
        int tris = 0;
        for (int i = 0; i < n; i++) {
            ShardClient.Shard s = d.shards[i];
            double low = Double.MAX_VALUE;
            for (int k = 0; k < s.triCount * 3; k++) {
                // Vertices use a stride of 8 floats with position first; rotating it by q and
                // adding s.y gives its world height, and the lowest must equal the floor top at
                // 63.
                low = Math.min(low, s.y + s.q.transform(v.set(s.tris[k * 8], s.tris[k * 8 + 1], s.tris[k * 8 + 2])).y);
            }
            String at = "shard " + i + " at " + s.x + " " + s.y + " " + s.z;
            assertEquals(63, low, 1e-4, at);
            assertTrue(Math.hypot(s.x - 0.5, s.z - 0.5) > r0[i], at);
            // Previous and current positions are equal, so the shard did not move in the last
            // tick.
            assertTrue(s.x == s.px && s.y == s.py && s.z == s.pz, at);
            tris += s.triCount;
        }
        Minecraft.Frame frame = h.client.renderFrame(0.5f);
        assertEquals(4 * tris, frame.vertices.get("ShardRenderer entity_cutout(minecraft:textures/atlas/blocks.png)"));
        assertEquals(4 * tris, frame.vertices.get("ShardRenderer entity_translucent(garvetia:textures/entity/glass_tint.png)"));
    }
}
