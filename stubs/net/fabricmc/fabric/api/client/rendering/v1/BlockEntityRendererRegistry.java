// Stand-in for the Fabric API: block entity renderer providers by block entity type.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jspecify.annotations.Nullable;

public final class BlockEntityRendererRegistry {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    private BlockEntityRendererRegistry() {
    }

    public static <E extends BlockEntity> void register(BlockEntityType<? extends E> type,
                                                        BlockEntityRendererProvider<E> provider) {
        PROVIDERS.put(type, provider);
    }

    /** Host: the provider registered for {@code type}, or null. */
    public static @Nullable BlockEntityRendererProvider<?> provider(BlockEntityType<?> type) {
        return PROVIDERS.get(type);
    }
}
