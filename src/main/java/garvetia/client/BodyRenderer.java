/*
 * Renders a CrushBody from client-side mesh data. extractRenderState copies the body's origin into
 * a State, along with either a solid or a gel mesh built for this partial tick and the flag that
 * picks its render type. submit then queues one custom geometry pass, and its callback writes the
 * mesh's packed vertex floats through emitSolid or emitGel.
 */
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
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

import garvetia.CrushBody;
import garvetia.GarvetiaMod;

/** Draws a BodyClient mesh as a single submitted custom geometry pass. */
public class BodyRenderer extends EntityRenderer<CrushBody, BodyRenderer.State> {
  /**
   * After extraction at most one of solid and gel is set, and translucent or honey is only read
   * alongside the mesh it was set with.
   */
  public static class State extends EntityRenderState {
    SolidMesher.Mesh solid;
    GelMesher.Mesh gel;
    boolean translucent;
    boolean honey;
  }

  static final Identifier SLIME = GarvetiaMod.id("textures/entity/slime_gel.png");
  static final Identifier HONEY = GarvetiaMod.id("textures/entity/honey_gel.png");
  // Solid bodies sample the block atlas; gel bodies use their material's own texture.
  private static final RenderType BLOCK_CUTOUT = RenderTypes.entityCutout(
      TextureAtlas.LOCATION_BLOCKS);
  private static final RenderType BLOCK_TRANSLUCENT = RenderTypes.entityTranslucent(
      TextureAtlas.LOCATION_BLOCKS);
  private static final RenderType SLIME_TYPE = RenderTypes.entityTranslucent(SLIME);
  private static final RenderType HONEY_TYPE = RenderTypes.entityTranslucent(HONEY);

  public BodyRenderer(EntityRendererProvider.Context context) {
    super(context);
    // A zero radius turns off the entity shadow.
    shadowRadius = 0f;
  }

  @Override
  public State createRenderState() {
    return new State();
  }

  @Override
  public void extractRenderState(CrushBody entity, State state, float partialTick) {
    super.extractRenderState(entity, state, partialTick);
    // Both meshes are cleared first, so a body with no client data ends with neither set and
    // submit draws nothing.
    state.solid = null;
    state.gel = null;
    BodyClient.Data data = BodyClient.data(entity);
    if (data == null) {
      return;
    }
    // This replaces the position set by the superclass call with the origin stored in the client
    // data.
    state.x = data.ox;
    state.y = data.oy;
    state.z = data.oz;
    if (BodyClient.isGel(entity)) {
      state.gel = BodyClient.gelMesh(entity, partialTick);
      state.honey = entity.material().honey;
    } else {
      state.solid = BodyClient.solidMesh(entity, partialTick);
      state.translucent = data.faces != null && data.faces.translucent;
    }
  }

  @Override
  protected AABB getBoundingBoxForCulling(CrushBody entity) {
    // Culling uses the box computed by BodyClient instead of the entity's own bounding box.
    return BodyClient.cullBox(entity);
  }

  @Override
  public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector,
      CameraRenderState camera) {
    // The solid branch returns, so a body never submits both meshes, and an empty mesh submits
    // nothing.
    if (state.solid != null && state.solid.quads > 0) {
      SolidMesher.Mesh mesh = state.solid;
      collector.submitCustomGeometry(poseStack,
          state.translucent ? BLOCK_TRANSLUCENT : BLOCK_CUTOUT,
          (pose, buffer) -> emitSolid(pose, buffer, mesh));
      return;
    }
    if (state.gel != null && state.gel.quads > 0) {
      GelMesher.Mesh mesh = state.gel;
      collector.submitCustomGeometry(poseStack, state.honey ? HONEY_TYPE : SLIME_TYPE,
          (pose, buffer) -> emitGel(pose, buffer, mesh));
    }
  }

  private static void emitSolid(PoseStack.Pose pose, VertexConsumer consumer, SolidMesher.Mesh mesh) {
    final float[] v = mesh.v;
    // Vertex count comes from the quad count, four per quad, not from the array length.
    final int vertexCount = mesh.quads * 4;
    for (int i = 0; i < vertexCount; i++) {
      // eight floats per vertex: position(3) normal(3) uv(2)
      int j = i * SolidMesher.Mesh.STRIDE;
      // Color is packed as 0xRRGGBB, so 0x80C040 gives 128, 192, 64, and alpha is always opaque.
      int rgb = mesh.color[i];
      consumer.addVertex(pose, v[j], v[j + 1], v[j + 2])
          .setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 255)
          .setUv(v[j + 6], v[j + 7])
          .setOverlay(OverlayTexture.NO_OVERLAY)
          .setLight(mesh.light[i])
          .setNormal(pose, v[j + 3], v[j + 4], v[j + 5]);
    }
  }

  private static void emitGel(PoseStack.Pose pose, VertexConsumer consumer, GelMesher.Mesh mesh) {
    final float[] v = mesh.v;
    // Gel arrays are reused and can be longer than the data, so quads bounds the loop.
    final int vertexCount = mesh.quads * 4;
    for (int i = 0; i < vertexCount; i++) {
      // With a stride of nine, floats 0 to 7 are position, normal and uv; the trailing ambient
      // occlusion value is not read, and white color leaves the texture untinted.
      int j = i * GelMesher.Mesh.STRIDE;
      consumer.addVertex(pose, v[j], v[j + 1], v[j + 2])
          .setColor(255, 255, 255, 255)
          .setUv(v[j + 6], v[j + 7])
          .setOverlay(OverlayTexture.NO_OVERLAY)
          .setLight(mesh.light[i])
          .setNormal(pose, v[j + 3], v[j + 4], v[j + 5]);
    }
  }
}
