// Stand-in for the Minecraft host: the behaviour and settings a block is built from.
package net.minecraft.world.level.block.state;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** A right click with an empty hand; blocks that do nothing pass. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public static class Properties {
        ResourceKey<Block> id;
        float destroyTime, explosionResistance;
        boolean requiresCorrectTool, canOcclude = true;
        int lightEmission;
        SoundType soundType = SoundType.STONE;
        VoxelShape shape = VoxelShape.BLOCK, collisionShape;
        final Set<TagKey<Block>> tags = new HashSet<>();

        public ResourceKey<Block> idOrNull() {
            return id;
        }

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        /**
         * The colour is dropped here, while the game stores it as the block's map colour.
         */
        public Properties mapColor(MapColor color) {
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            requiresCorrectTool = true;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        /**
         * Ignored here, while the game stores how pistons treat the block.
         */
        public Properties pushReaction(PushReaction reaction) {
            return this;
        }

        public Properties noOcclusion() {
            canOcclude = false;
            return this;
        }

        public Properties lightLevel(int emission) {
            lightEmission = emission;
            return this;
        }

        /** The outline shape; the collision shape follows it unless set apart. */
        public Properties shape(VoxelShape shape) {
            this.shape = shape;
            return this;
        }

        public Properties collision(VoxelShape shape) {
            collisionShape = shape;
            return this;
        }

        @SafeVarargs
        public final Properties tags(TagKey<Block>... tags) {
            this.tags.addAll(Set.of(tags));
            return this;
        }
    }
}
