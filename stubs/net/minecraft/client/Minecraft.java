// Stand-in for the Minecraft host: the client beside the server, with host calls to tick it and run a frame.
package net.minecraft.client;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class Minecraft {
    private static Minecraft instance;
    public final Options options = new Options();
    public final Gui gui = new Gui(this);
    public @Nullable ClientLevel level;
    /** The open screen, set through {@link Gui#setScreen}. */
    public @Nullable Screen screen;
    private final SoundManager soundManager = new SoundManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final ModelManager modelManager = new ModelManager(atlasManager);
    private final BlockColors blockColors = new BlockColors();
    private final Map<Object, Object> renderers = new HashMap<>();
    private @Nullable ClientPacketListener connection;

    public static Minecraft getInstance() {
        return instance;
    }

    /** Host: starts the client in this process beside {@code server}, with a mirror of its level. */
    public static Minecraft start(ServerLevel server) {
        instance = new Minecraft();
        instance.level = new ClientLevel(server);
        return instance;
    }

    /** Host: true stands for a connection to a server this client does not host. */
    public void connectRemote(boolean remote) {
        // In Minecraft a singleplayer game has a packet listener too; here a local game leaves the
        // connection null.
        connection = remote ? new ClientPacketListener() : null;
    }

    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    /**
     * Minecraft answers this from whether an integrated server is running, not from the connection
     * as here.
     */
    public boolean hasSingleplayerServer() {
        return connection == null;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    /** Host: one client tick. */
    public void runTick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (level != null) {
            level.tickClient();
        }
        soundManager.tick();
        // Here the screen's before-tick listeners run after the level and sounds tick; Minecraft
        // ticks an open screen earlier in its tick.
        if (screen != null) {
            ScreenEvents.beforeTick(screen).invoker().beforeTick(screen);
        }
    }

    /** Host: runs every registered entity and block entity renderer once, the camera at the origin. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Frame renderFrame(float partialTick) {
        Frame frame = new Frame();
        if (level == null) {
            return frame;
        }
        PoseStack poses = new PoseStack();
        CameraRenderState camera = new CameraRenderState();
        for (Entity entity : level.entitiesForRendering()) {
            EntityRendererProvider provider = EntityRendererRegistry.provider(entity.getType());
            if (provider != null) {
                EntityRenderer r = (EntityRenderer) renderers.computeIfAbsent(entity.getType(),
                        t -> provider.create(new EntityRendererProvider.Context()));
                EntityRenderState state = r.createRenderState();
                r.extractRenderState(entity, state, partialTick);
                poses.pushPose();
                poses.translate(state.x, state.y, state.z);
                r.submit(state, poses, frame.collector(r), camera);
                poses.popPose();
            }
        }
        for (BlockEntity be : level.blockEntities()) {
            BlockEntityRendererProvider provider = BlockEntityRendererRegistry.provider(be.getType());
            if (provider != null) {
                BlockEntityRenderer r = (BlockEntityRenderer) renderers.computeIfAbsent(be.getType(),
                        t -> provider.create(new BlockEntityRendererProvider.Context()));
                BlockEntityRenderState state = r.createRenderState();
                r.extractRenderState(be, state, partialTick, Vec3.ZERO, null);
                poses.pushPose();
                poses.translate(be.getBlockPos().getX(), be.getBlockPos().getY(), be.getBlockPos().getZ());
                r.submit(state, poses, frame.collector(r), camera);
                poses.popPose();
            }
        }
        return frame;
    }

    /** What a frame drew: vertices per "RendererClass renderType", in submission order. */
    public static final class Frame {
        public final Map<String, Integer> vertices = new LinkedHashMap<>();

        SubmitNodeCollector collector(Object renderer) {
            String who = renderer.getClass().getSimpleName() + " ";
            return (poses, type, geometry) -> {
                Counter counter = new Counter();
                geometry.render(poses.last(), counter);
                vertices.merge(who + type, counter.count, Integer::sum);
            };
        }

        @Override
        public String toString() {
            StringJoiner j = new StringJoiner(", ", "frame: ", "").setEmptyValue("frame: nothing drawn");
            vertices.forEach((k, v) -> j.add(k + "=" + v));
            return j.toString();
        }
    }

    private static final class Counter implements VertexConsumer {
        int count;

        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            count++;
            return this;
        }

        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        public VertexConsumer setLight(int light) {
            return this;
        }

        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
            return this;
        }
    }
}
