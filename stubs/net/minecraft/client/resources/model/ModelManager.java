// Stand-in for the Minecraft host: baked block models, each a unit cube with the block's one sprite.
package net.minecraft.client.resources.model;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

public class ModelManager {
    private final BlockStateModelSet models;

    public ModelManager(AtlasManager atlases) {
        models = new BlockStateModelSet(atlases.getAtlasOrThrow(AtlasIds.BLOCKS));
    }

    public BlockStateModelSet getBlockStateModelSet() {
        return models;
    }

    public static final class BlockStateModelSet {
        /** Per face in Direction order: corner 0, then the edges to corners 1 (sprite u) and 3 (sprite v),
         *  so the sprite shows upright seen from outside. */
        private static final int[] FACES = {0, 0, 1, 1, 0, 0, 0, 0, -1, 0, 1, 0, 1, 0, 0, 0, 0, 1,
            1, 1, 0, -1, 0, 0, 0, -1, 0, 0, 1, 1, 1, 0, 0, 0, -1, 0,
            0, 1, 0, 0, 0, 1, 0, -1, 0, 1, 1, 1, 0, 0, -1, 0, -1, 0};
        private final TextureAtlas atlas;
        private final Map<BlockState, BlockStateModel> models = new HashMap<>();

        BlockStateModelSet(TextureAtlas atlas) {
            this.atlas = atlas;
        }

        public BlockStateModel get(BlockState state) {
            return models.computeIfAbsent(state, this::bake);
        }

        /**
         * Minecraft bakes each state from its blockstate and model files. This stub gives every
         * block a full cube that shows the single sprite block/<path> on all six faces. The render
         * layer is picked from a few block names, and tint index -1 leaves every face untinted,
         * even on blocks Minecraft tints.
         */
        private BlockStateModel bake(BlockState state) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            String p = id.getPath();
            TextureAtlasSprite s = atlas.getSprite(Identifier.fromNamespaceAndPath(id.getNamespace(), "block/" + p));
            ChunkSectionLayer layer = p.equals("ice") || p.equals("slime_block") || p.equals("honey_block")
                    || p.endsWith("_stained_glass") ? ChunkSectionLayer.TRANSLUCENT
                    : p.equals("glass") ? ChunkSectionLayer.CUTOUT : ChunkSectionLayer.SOLID;
            BakedQuad.MaterialInfo info = new BakedQuad.MaterialInfo(layer, -1);
            Map<Direction, List<BakedQuad>> quads = new EnumMap<>(Direction.class);
            for (Direction dir : Direction.values()) {
                int i = dir.ordinal() * 9;
                Vector3f c0 = new Vector3f(FACES[i], FACES[i + 1], FACES[i + 2]);
                Vector3f c1 = new Vector3f(FACES[i + 3], FACES[i + 4], FACES[i + 5]).add(c0);
                Vector3f c3 = new Vector3f(FACES[i + 6], FACES[i + 7], FACES[i + 8]).add(c0);
                Vector3f c2 = new Vector3f(c1).add(c3).sub(c0);
                quads.put(dir, List.of(new BakedQuad(c0, c1, c2, c3, UVPair.pack(s.getU0(), s.getV0()),
                        UVPair.pack(s.getU1(), s.getV0()), UVPair.pack(s.getU1(), s.getV1()),
                        UVPair.pack(s.getU0(), s.getV1()), dir, info)));
            }
            return new BlockStateModel(new BlockStateModel.Material(s),
                    List.of(new BlockStateModelPart(quads, List.of())));
        }
    }
}
