package garvetia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import garvetia.GarvetiaMod;
import garvetia.ShardBurst;

/**
 * Vertices are emitted relative to the entity position, and culling is widened so shards that fly
 * away from it stay visible.
 */
public class ShardRenderer extends EntityRenderer<ShardBurst, ShardRenderer.State> {

    /**
     * Per-frame copy of the burst. verts holds three vertices per triangle at stride 8 (x y z, u
     * v, nx ny nz); light holds one packed value per triangle. Both arrays only ever grow.
     */
    public static class State extends EntityRenderState {
        float[] verts = new float[0];
        int[] light = new int[0];
        int tris;
        boolean translucent, glassy;
    }

    private static final RenderType CUTOUT      = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
    private static final RenderType TRANSLUCENT = RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
    /** Translucent glass-tint body drawn over glassy shards. */
    private static final RenderType GLASS_BODY  = RenderTypes.entityTranslucent(
        GarvetiaMod.id("textures/entity/glass_tint.png"));

    private static final int FADE_TICKS = 60;

    public ShardRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected AABB getBoundingBoxForCulling(ShardBurst burst) {
        // The shards fly away from the entity; default culling would drop them when the spawn
        // point leaves the frustum.
        return burst.getBoundingBox().inflate(10.0);
    }

    /** Interpolate each shard between its previous and current physics state, scale it while it
     *  fades, and carry it to world space relative to the entity position. */
    @Override
    public void extractRenderState(ShardBurst burst, State s, float pt) {
        super.extractRenderState(burst, s, pt);
        // Cleared first so that every early return below leaves nothing for submit to draw.
        s.tris = 0;
        ShardClient.Burst d = ShardClient.data(burst);
        if (d == null) return;
        s.translucent = d.translucent;
        s.glassy = d.glassy;
        // Shards shrink to nothing over the last FADE_TICKS ticks of their life.
        float fade = Math.clamp((ShardBurst.LIFETIME - (d.age + pt)) / FADE_TICKS, 0f, 1f);
        // Example: age 470 at pt 0 gives (500 - 470) / 60 = 0.5, so shards are half size. From age
        // 500 on nothing is extracted.
        if (fade <= 0f) return;

        int outTris = 0;
        for (var sh : d.shards) outTris += sh.triCount;
        // Allocated at twice the need so that a slowly rising triangle count does not reallocate
        // every frame.
        if (s.verts.length < outTris * 3 * 8) s.verts = new float[outTris * 3 * 8 * 2];
        if (s.light.length < outTris) s.light = new int[outTris * 2];

        double bx = burst.getX(), by = burst.getY(), bz = burst.getZ();
        Quaternionf q = new Quaternionf();
        Vector3f p = new Vector3f(), n = new Vector3f();
        int t = 0;
        float[] v = s.verts;
        for (var sh : d.shards) {
            // The position is interpolated by partial tick, then the entity position is subtracted
            // because vertices are emitted relative to the entity.
            float wx = (float) (sh.px + (sh.x - sh.px) * pt - bx);
            float wy = (float) (sh.py + (sh.y - sh.py) * pt - by);
            float wz = (float) (sh.pz + (sh.z - sh.pz) * pt - bz);
            sh.pq.slerp(sh.q, pt, q);
            for (int tri = 0; tri < sh.triCount; tri++) {
                for (int c = 0; c < 3; c++) {
                    // s0 indexes the shard's own triangle list and dv the shared output; both use
                    // the stride-8 layout.
                    int s0 = (tri * 3 + c) * 8, dv = (t * 3 + c) * 8;
                    // Only the local offset is scaled, so each shard shrinks toward its own
                    // origin. Normals are rotated but never scaled.
                    p.set(sh.tris[s0], sh.tris[s0 + 1], sh.tris[s0 + 2]).mul(fade);
                    q.transform(p);
                    n.set(sh.tris[s0 + 5], sh.tris[s0 + 6], sh.tris[s0 + 7]);
                    q.transform(n);
                    v[dv]     = wx + p.x;
                    v[dv + 1] = wy + p.y;
                    v[dv + 2] = wz + p.z;
                    v[dv + 3] = sh.tris[s0 + 3];
                    v[dv + 4] = sh.tris[s0 + 4];
                    v[dv + 5] = n.x;
                    v[dv + 6] = n.y;
                    v[dv + 7] = n.z;
                }
                s.light[t] = sh.light;
                t++;
            }
        }
        s.tris = t;
    }

    /** Draws the shards with the block atlas, through the translucent path for translucent
     *  materials and the cutout path otherwise. Glassy materials get a second, tinted-glass body
     *  pass over the same triangles. */
    @Override
    public void submit(State s, PoseStack poses, SubmitNodeCollector submit, CameraRenderState cam) {
        // Also covers bursts with no client data and bursts that have fully faded.
        if (s.tris == 0) return;
        submit.submitCustomGeometry(poses, s.translucent ? TRANSLUCENT : CUTOUT,
            (pose, buf) -> emit(pose, buf, s, false));
        if (s.glassy) {
            submit.submitCustomGeometry(poses, GLASS_BODY,
                (pose, buf) -> emit(pose, buf, s, true));
        }
    }

    /** Emit the shard tris as quads (the fourth vertex repeats the third, a degenerate but
     *  harmless quad). The glass-tint pass paints the body in a pale cyan at alpha 70 (~27 %). */
    private static void emit(PoseStack.Pose pose, VertexConsumer buf, State s, boolean body) {
        float[] v = s.verts;
        for (int t = 0; t < s.tris; t++) {
            int light = s.light[t];
            for (int k = 0; k < 4; k++) {
                // Math.min caps k at 2, so the vertex offsets run 0, 1, 2, 2.
                int c = (t * 3 + Math.min(k, 2)) * 8;
                // The body pass samples the tint texture only at its centre, so the atlas UVs are
                // ignored there.
                buf.addVertex(pose, v[c], v[c + 1], v[c + 2])
                    .setColor(body ? 225 : 255, body ? 238 : 255, body ? 242 : 255,
                        body ? 70 : 255).setUv(body ? 0.5f : v[c + 3], body ? 0.5f : v[c + 4])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(pose, v[c + 5], v[c + 6], v[c + 7]);
            }
        }
    }
}
