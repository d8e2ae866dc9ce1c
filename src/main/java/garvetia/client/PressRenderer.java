/*
 * Renders a press as two textured boxes submitted as custom geometry. Each frame,
 * extractRenderState copies an interpolated extension and a packed light value into State, and
 * submit reads only State. The extension eases from clientPrev to clientCur, timed against
 * GarvetiaMod.clientTicks. Light is sampled around the plate's current height rather than at the
 * block's own position. box and quad scale each face's UVs to its size, so larger faces take a
 * larger part of the sprite, up to all of it.
 */
package garvetia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import garvetia.GarvetiaMod;
import garvetia.PressBlockEntity;

/** The hydraulic press: draws the plate lowered below the block by the current extension, and the rod
 *  above it while the plate sits below the block's top. */
public class PressRenderer implements BlockEntityRenderer<PressBlockEntity, PressRenderer.State> {
    /**
     * ext is the downward offset of the plate in blocks (local y is -ext); plateLight is a packed
     * block and sky light value.
     */
    public static class State extends BlockEntityRenderState {
        float ext;
        int plateLight;
    }

    /**
     * Sprites on the block atlas, looked up in submit each frame.
     */
    static final Identifier PLATE = GarvetiaMod.id("block/press_plate");
    static final Identifier ROD = GarvetiaMod.id("block/press_rod");
    /** Cutout rendering on the block atlas. */
    private static final RenderType TYPE = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);

    public PressRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public State createRenderState() {
        return new State();
    }

    /** Extension for the partial tick, interpolated from the previous to the current received value
     *  during the tick after it arrived. */
    public static float ext(PressBlockEntity press, float partialTick) {
        // alpha stays 0 for the arrival tick, then ramps to 1 over the next tick with partialTick.
        // Example: arrival 100, clientTicks 101 and partialTick 0.25 give 0.25; from tick 102 it
        // is clamped to 1.
        float alpha = Math.clamp(GarvetiaMod.clientTicks - press.clientArrival - 1 + partialTick, 0f, 1f);
        return press.clientPrev + (press.clientCur - press.clientPrev) * alpha;
    }

    @Override
    public void extractRenderState(PressBlockEntity press, State state, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        // The base state is filled before the press-specific fields.
        BlockEntityRenderer.super.extractRenderState(press, state, partialTick, cameraPos, crumbling);
        state.ext = ext(press, partialTick);
        state.plateLight = plateLight(press.getLevel(), press.getBlockPos(), state.ext);
    }

    /** The brightest block and sky light in the 3x3 columns at the plate's top and just below its
     *  bottom, packed; full brightness without a level. */
    static int plateLight(Level level, BlockPos pos, float ext) {
        if (level == null) {
            // Packs the maximum level 15 for both block and sky light.
            return 0xF000F0;
        }
        // floor rather than an int cast keeps negative y correct. Example: pos y 64 and ext 1.0
        // give topY floor(63.125) = 63 and bottomY floor(62.99) = 62.
        int topY = (int) Math.floor(pos.getY() - ext + 0.125f);
        int bottomY = (int) Math.floor(pos.getY() - ext - 0.01f);
        int block = 0;
        int sky = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // 18 samples in total: nine columns, each at two rows, keeping the maximum of each light
        // layer.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                cursor.set(pos.getX() + dx, topY, pos.getZ() + dz);
                block = Math.max(block, level.getBrightness(LightLayer.BLOCK, cursor));
                sky = Math.max(sky, level.getBrightness(LightLayer.SKY, cursor));
                // The same column is reused at the lower row.
                cursor.setY(bottomY);
                block = Math.max(block, level.getBrightness(LightLayer.BLOCK, cursor));
                sky = Math.max(sky, level.getBrightness(LightLayer.SKY, cursor));
            }
        }
        return LightCoordsUtil.pack(block, sky);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cam) {
        TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        TextureAtlasSprite plateSprite = atlas.getSprite(PLATE);
        TextureAtlasSprite rodSprite = atlas.getSprite(ROD);
        float ext = state.ext;
        int plateLight = state.plateLight;
        collector.submitCustomGeometry(poseStack, TYPE, (pose, vc) -> {
            // The 0.002 offset keeps the plate's face at ext 0 off the block's base plane at local
            // y 0.
            float top = -ext - 0.002f;
            float bottom = top + PressBlockEntity.PLATE_T;
            // The plate is centred in x and z at 0.5 ± PLATE_HALF, and inset 2 maps each face to
            // half its size in sprite units.
            box(pose, vc, plateSprite, 0.5f - PressBlockEntity.PLATE_HALF, top, 0.5f - PressBlockEntity.PLATE_HALF,
                    0.5f + PressBlockEntity.PLATE_HALF, bottom, 0.5f + PressBlockEntity.PLATE_HALF, 2f, plateLight);
            if (bottom < 0.02f) { // the rod shows only while the plate is below the block's top
                // A 0.375-wide rod, centred like the plate, running from the plate up to 0.02
                // above the block's base.
                box(pose, vc, rodSprite, 0.3125f, bottom, 0.3125f, 0.6875f, 0.02f, 0.6875f, 2f, plateLight);
            }
        });
    }

    /** An axis-aligned box; each face's UVs cover its size divided by {@code inset}. */
    static void box(PoseStack.Pose pose, VertexConsumer vc, TextureAtlasSprite sprite,
                    float x0, float y0, float z0, float x1, float y1, float z1, float inset, int light) {
        // Example: a 0.375-wide face with inset 2 uses 0.1875 of the sprite's width.
        float su = (x1 - x0) / inset;
        float sv = (y1 - y0) / inset;
        float sw = (z1 - z0) / inset;
        // Faces with normals -y, +y, -z, +z, -x, +x in turn. The top face lists its corners in the
        // other order, so its two UV extents are swapped.
        quad(pose, vc, sprite, light, 0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, su, sw);
        quad(pose, vc, sprite, light, 0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, sw, su);
        quad(pose, vc, sprite, light, 0, 0, -1, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, su, sv);
        quad(pose, vc, sprite, light, 0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, su, sv);
        quad(pose, vc, sprite, light, -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, sw, sv);
        quad(pose, vc, sprite, light, 1, 0, 0, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, sw, sv);
    }

    /** Quad using the bottom-left su by sv part of the sprite, capped at the whole sprite. */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc, TextureAtlasSprite sprite, int light,
                             float nx, float ny, float nz,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz, float su, float sv) {
        su = Math.min(su, 1f); // never more than the whole sprite
        sv = Math.min(sv, 1f);
        float u0 = sprite.getU(0f);
        float u1 = sprite.getU(su);
        float v0 = sprite.getV(1f - sv);
        float v1 = sprite.getV(1f);
        // Vertices a and b take the sprite's bottom edge (v1), and c and d its top (v0).
        vertex(pose, vc, ax, ay, az, u0, v1, nx, ny, nz, light);
        vertex(pose, vc, bx, by, bz, u1, v1, nx, ny, nz, light);
        vertex(pose, vc, cx, cy, cz, u1, v0, nx, ny, nz, light);
        vertex(pose, vc, dx, dy, dz, u0, v0, nx, ny, nz, light);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, float x, float y, float z,
                               float u, float v, float nx, float ny, float nz, int light) {
        // -1 sets every ARGB bit, giving opaque white so the texture colour is unchanged. The
        // normal is transformed by the same pose as the position.
        vc.addVertex(pose, x, y, z).setColor(-1).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, nx, ny, nz);
    }

    @Override
    public boolean shouldRenderOffScreen() {
        return true; // the plate reaches beyond the block's own bounds
    }

    @Override
    public int getViewDistance() {
        // The press is drawn from up to 96 blocks away.
        return 96;
    }
}
