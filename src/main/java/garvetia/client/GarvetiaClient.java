/*
 * Sets up the mod's client side. It registers renderers for the body entity, the shard entity and
 * the press block entity, and passes incoming body-state packets to BodyClient. It also installs a
 * ClientHooks object on GarvetiaMod whose three methods forward to BodyClient, ShardClient and
 * PressLoopSound. At the start of each client tick, GarvetiaMod.clientTicks is advanced before
 * BodyClient.startTick runs. A screen listener adds the mod's entry button to the vanilla options
 * screen.
 */
package garvetia.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

import garvetia.BodyStatePayload;
import garvetia.CrushBody;
import garvetia.GarvetiaMod;
import garvetia.PressBlockEntity;
import garvetia.ShardBurst;

public class GarvetiaClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        EntityRendererRegistry.register(GarvetiaMod.BODY, BodyRenderer::new);
        EntityRendererRegistry.register(GarvetiaMod.SHARDS, ShardRenderer::new);
        BlockEntityRendererRegistry.register(GarvetiaMod.PRESS_BE, PressRenderer::new);

        ClientPlayNetworking.registerGlobalReceiver(BodyStatePayload.TYPE,
                (payload, ctx) -> BodyClient.accept(ctx.client(), payload));

        GarvetiaMod.CLIENT_HOOKS = new GarvetiaMod.ClientHooks() {
            @Override
            public void clientTick(CrushBody body) {
                BodyClient.clientTick(body);
            }

            @Override
            public void shardTick(ShardBurst shards) {
                ShardClient.tick(shards);
            }

            @Override
            public void pressRunning(PressBlockEntity press) {
                PressLoopSound.start(press);
            }
        };

        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            // Counted once per tick, at its start. PressRenderer.ext subtracts a press's
            // clientArrival from this counter to time its interpolation.
            GarvetiaMod.clientTicks++;
            BodyClient.startTick();
        });

        // Options menu button
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // Only the vanilla options screen gets the button, and addToOptionsGrid skips adding
            // it when a mod button with the same label is already present.
            if (screen instanceof OptionsScreen) {
                GarvetiaOptionsScreen.addToOptionsGrid(screen,
                        new GarvetiaOptionsScreen.ModOptionsButton(Component.translatable("garvetia.options.button"),
                                button -> client.gui.setScreen(new GarvetiaOptionsScreen(screen))));
            }
        });
    }
}
