package garvetia.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/** Per-face texture mapping of a block's baked model, with flat fallbacks where a face has no
 *  quad: a position projected onto a face's quad gives a UV inside that quad's sprite area. */
public final class BlockFaces {
    // per face: a corner, and the two edge vectors of the baked quad from that corner
    final float[] c0 = new float[6 * 3];
    /**
     * Edge from vertex 0 to vertex 1, with three floats per face at dir.ordinal() * 3.
     */
    final float[] e1 = new float[6 * 3];
    /**
     * Edge from vertex 0 to vertex 3. Vertex 2 is never read, so the face is treated as a
     * parallelogram.
     */
    final float[] e3 = new float[6 * 3];
    /**
     * Sprite UV at vertex 0, then the UV change along e1 (du) and along e3 (dv), with two floats
     * per face.
     */
    final float[] uv0 = new float[6 * 2];
    final float[] du = new float[6 * 2];
    final float[] dv = new float[6 * 2];
    final int[] color = new int[6];                           // ARGB tint, -1 = none
    public final boolean translucent;                         // a face uses the TRANSLUCENT layer
    public final boolean cutout;                              // a face uses the CUTOUT layer
    public final TextureAtlasSprite particle;                 // particle sprite, also used for fallbacks and inner faces

    private BlockFaces(BlockState state, @Nullable ClientLevel level, BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        BlockStateModel center = mc.getModelManager().getBlockStateModelSet().get(state);
        particle = center.particleMaterial().sprite();
        // a fixed seed, so a face always resolves to the same variant
        List<BlockStateModelPart> parts = new ArrayList<>();
        center.collectParts(RandomSource.create(42), parts);

        boolean anyTranslucent = false;
        boolean anyCutout = false;
        for (Direction dir : Direction.values()) {
            int i = dir.ordinal();
            BakedQuad quad = null;
            for (BlockStateModelPart part : parts) {          // the part's own cullface slot first
                List<BakedQuad> quads = part.getQuads(dir);
                if (!quads.isEmpty()) {
                    // Only the first quad is kept, so a face built from several quads maps through
                    // that one quad.
                    quad = quads.get(0);
                    break;
                }
            }
            if (quad == null) {                               // then any quad facing that way
                for (BlockStateModelPart part : parts) {
                    for (BakedQuad q : part.getQuads(null)) {
                        if (q.direction() == dir) {
                            quad = q;
                            break;
                        }
                    }
                    if (quad != null) {
                        break;
                    }
                }
            }
            // Reset before the fallback's continue, so faces without a quad stay untinted.
            color[i] = -1;
            if (quad == null) {
                fallback(i, dir);
                continue;
            }
            Vector3fc v0 = quad.position(0);
            Vector3fc v1 = quad.position(1);
            Vector3fc v3 = quad.position(3);
            c0[i * 3] = v0.x();
            c0[i * 3 + 1] = v0.y();
            c0[i * 3 + 2] = v0.z();
            e1[i * 3] = v1.x() - v0.x();
            e1[i * 3 + 1] = v1.y() - v0.y();
            e1[i * 3 + 2] = v1.z() - v0.z();
            e3[i * 3] = v3.x() - v0.x();
            e3[i * 3 + 1] = v3.y() - v0.y();
            e3[i * 3 + 2] = v3.z() - v0.z();
            // The packed UVs are already atlas coordinates, so no sprite lookup is needed here.
            float u0 = UVPair.unpackU(quad.packedUV0());
            float v0v = UVPair.unpackV(quad.packedUV0());
            uv0[i * 2] = u0;
            uv0[i * 2 + 1] = v0v;
            du[i * 2] = UVPair.unpackU(quad.packedUV1()) - u0;
            du[i * 2 + 1] = UVPair.unpackV(quad.packedUV1()) - v0v;
            dv[i * 2] = UVPair.unpackU(quad.packedUV3()) - u0;
            dv[i * 2 + 1] = UVPair.unpackV(quad.packedUV3()) - v0v;
            BakedQuad.MaterialInfo info = quad.materialInfo();
            // Only quads that were found count. Fallback faces never set translucent or cutout.
            anyTranslucent |= info.layer() == ChunkSectionLayer.TRANSLUCENT;
            anyCutout |= info.layer() == ChunkSectionLayer.CUTOUT;
            if (info.tintIndex() >= 0) {
                BlockTintSource tint = mc.getBlockColors().getTintSource(state, info.tintIndex());
                // the in-world tint when a level is at hand, otherwise the state's default tint
                int rgb = tint == null ? -1
                        : level != null ? tint.colorInWorld(state, level, pos) : tint.color(state);
                // A result of -1 leaves the face untinted.
                if (rgb != -1) {
                    // Forces full alpha, so an rgb of 0x7fb238 is stored as 0xff7fb238.
                    color[i] = 0xff000000 | rgb;
                }
            }
        }
        this.translucent = anyTranslucent;
        this.cutout = anyCutout;
    }

    public static BlockFaces of(BlockState state, @Nullable ClientLevel level, BlockPos pos) {
        return new BlockFaces(state, level, pos);
    }

    private void fallback(int i, Direction dir) {
        // a unit-cube face spanning the whole particle sprite
        float[][] o = {{0, 0, 1}, {0, 1, 0}, {1, 1, 0}, {0, 1, 1}, {0, 1, 0}, {1, 1, 1}};
        float[][] eu = {{1, 0, 0}, {1, 0, 0}, {-1, 0, 0}, {1, 0, 0}, {0, 0, 1}, {0, 0, -1}};
        float[][] ev = {{0, 0, -1}, {0, 0, 1}, {0, -1, 0}, {0, -1, 0}, {0, -1, 0}, {0, -1, 0}};
        for (int k = 0; k < 3; k++) {
            c0[i * 3 + k] = o[i][k];
            e1[i * 3 + k] = eu[i][k];
            e3[i * 3 + k] = ev[i][k];
        }
        uv0[i * 2] = particle.getU0();
        uv0[i * 2 + 1] = particle.getV0();
        du[i * 2] = particle.getU1() - particle.getU0();
        // The mapping is axis aligned: u moves only the sprite's U and v moves only its V, so the
        // full sprite spans the face.
        du[i * 2 + 1] = 0f;
        dv[i * 2] = 0f;
        dv[i * 2 + 1] = particle.getV1() - particle.getV0();
    }

    /** The sprite coordinate for position (x, y, z) projected onto the texture of {@code
     *  dir}'s baked face. */
    public void uv(int dir, float x, float y, float z, float[] out, int o) {
        // dir is a Direction ordinal. The offset from corner 0 is projected onto each edge, and
        // the result is not clamped to the quad.
        float dx = x - c0[dir * 3];
        float dy = y - c0[dir * 3 + 1];
        float dz = z - c0[dir * 3 + 2];
        float eux = e1[dir * 3];
        float euy = e1[dir * 3 + 1];
        float euz = e1[dir * 3 + 2];
        float evx = e3[dir * 3];
        float evy = e3[dir * 3 + 1];
        float evz = e3[dir * 3 + 2];
        // Squared edge lengths. Dividing the dot product by them gives the fraction along the
        // edge, so e1 = (1,0,0) and x = 0.25 give u = 0.25.
        float lenU = eux * eux + euy * euy + euz * euz;
        float lenV = evx * evx + evy * evy + evz * evz;
        // A degenerate edge gives 0 instead of a division by a near-zero length.
        float u = lenU > 1e-9f ? (dx * eux + dy * euy + dz * euz) / lenU : 0f;
        float v = lenV > 1e-9f ? (dx * evx + dy * evy + dz * evz) / lenV : 0f;
        out[o] = uv0[dir * 2] + u * du[dir * 2] + v * dv[dir * 2];
        out[o + 1] = uv0[dir * 2 + 1] + u * du[dir * 2 + 1] + v * dv[dir * 2 + 1];
    }

    public int color(int dir) {
        return color[dir];
    }

    /** A UV on the particle sprite for an inner surface point, projected along the dominant axis
     *  of the normal (nx, ny, nz). */
    public void innerUv(float x, float y, float z, float nx, float ny, float nz, float[] out, int o) {
        float ax = Math.abs(nx);
        float ay = Math.abs(ny);
        float az = Math.abs(nz);
        float u;
        float v;
        // Ties go to y first, then to x over z.
        if (ay >= ax && ay >= az) {
            u = x;
            v = z;
        } else if (ax >= az) {
            u = z;
            // 1 - y puts higher points nearer the top of the sprite.
            v = 1f - y;
        } else {
            u = x;
            v = 1f - y;
        }
        // Clamped so the lookup stays inside the particle sprite.
        u = Math.clamp(u, 0f, 1f);
        v = Math.clamp(v, 0f, 1f);
        out[o] = particle.getU(u);
        out[o + 1] = particle.getV(v);
    }
}
