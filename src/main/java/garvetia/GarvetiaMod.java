/*
 * Initializes the mod on startup. It loads the config first, then registers the sounds, the press
 * block with its item and block entity, and the crushed-body and shard entity types. It then adds
 * the press to two creative tabs and registers the body-state payload. The end of each level tick
 * is handed to CrushWorld, and any player who starts tracking a body gets a full sync of that
 * body. The /garvetia commands are for gamemasters and can start or inspect a press, list bodies,
 * report tick stats and clear simulation entities.
 */
package garvetia;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GarvetiaMod implements ModInitializer {
	public static final String MOD_ID = "garvetia";
	public static final Logger LOG = LoggerFactory.getLogger("Garvetia");

	public static Block PRESS;
	public static Item PRESS_ITEM;
	public static BlockEntityType<PressBlockEntity> PRESS_BE;
	public static EntityType<CrushBody> BODY;
	public static EntityType<ShardBurst> SHARDS;

	public static SoundEvent MOTOR_START, PUMP, STRAIN, CLUNK, HISS, RELIEF, SNAP;

	/**
	 * Registers a variable-range sound event under the mod namespace, using the same identifier as
	 * its registry name.
	 */
	private static SoundEvent sound(String name) {
		Identifier loc = id(name);
		return Registry.register(BuiltInRegistries.SOUND_EVENT, loc,
			SoundEvent.createVariableRangeEvent(loc));
	}

	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}

	@Override
	public void onInitialize() {
		// Runs first, so the startup log below prints the values read from the file.
		GarvetiaConfig.load();
		MOTOR_START = sound("press.motor_start");
		PUMP = sound("press.pump");
		STRAIN = sound("press.strain");
		CLUNK = sound("press.clunk");
		HISS = sound("press.hiss");
		RELIEF = sound("press.relief");
		SNAP = sound("press.snap");

		// The key is created before the block because setId needs it; the item and block entity
		// reuse the same path.
		ResourceKey<Block> pressKey = ResourceKey.create(Registries.BLOCK, id("hydraulic_press"));
		PRESS = Registry.register(BuiltInRegistries.BLOCK, pressKey,
			new PressBlock(BlockBehaviour.Properties.of().setId(pressKey)
				.mapColor(MapColor.METAL).requiresCorrectToolForDrops()
				.strength(5.0f, 6.0f).sound(SoundType.IRON)
				.pushReaction(PushReaction.BLOCK)));
		ResourceKey<Item> pressItemKey = ResourceKey.create(Registries.ITEM, id("hydraulic_press"));
		PRESS_ITEM = Registry.register(BuiltInRegistries.ITEM, pressItemKey,
			new BlockItem(PRESS, new Item.Properties().setId(pressItemKey).useBlockDescriptionPrefix()));
		// The block entity type is valid only on the press block.
		PRESS_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("hydraulic_press"),
			new BlockEntityType<>(PressBlockEntity::new, Set.of(PRESS)));

		// Vanilla entity updates go out only every 40 ticks; per-particle state travels in
		// BodyStatePayload, sent by CrushWorld.sync.
		ResourceKey<EntityType<?>> bodyKey = ResourceKey.create(Registries.ENTITY_TYPE, id("crushed_block"));
		BODY = Registry.register(BuiltInRegistries.ENTITY_TYPE, bodyKey,
			EntityType.Builder.<CrushBody>of(CrushBody::new, MobCategory.MISC)
				.noLootTable().fireImmune().sized(1.0f, 1.0f)
				.clientTrackingRange(10).updateInterval(40).build(bodyKey));
		ResourceKey<EntityType<?>> shardKey = ResourceKey.create(Registries.ENTITY_TYPE, id("shards"));
		SHARDS = Registry.register(BuiltInRegistries.ENTITY_TYPE, shardKey,
			EntityType.Builder.<ShardBurst>of(ShardBurst::new, MobCategory.MISC)
				.noLootTable().fireImmune().sized(1.0f, 1.0f)
				.clientTrackingRange(8).updateInterval(100).build(shardKey));

		// The press item is listed in both the redstone and functional block tabs.
		CreativeModeTabEvents.modifyOutputEvent(
				ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("redstone_blocks")))
			.register(entries -> entries.accept(PRESS_ITEM));
		CreativeModeTabEvents.modifyOutputEvent(
				ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("functional_blocks")))
			.register(entries -> entries.accept(PRESS_ITEM));

		// The payload type must be registered as clientbound play before CrushWorld.sync can send
		// it.
		PayloadTypeRegistry.clientboundPlay().register(BodyStatePayload.TYPE, BodyStatePayload.CODEC);

		ServerTickEvents.END_LEVEL_TICK.register(CrushWorld::onLevelTickEnd);
		// Passing the player makes sync send to that player only and include rotations, so a late
		// watcher gets the full shape.
		EntityTrackingEvents.START_TRACKING.register((entity, player) -> {
			if (entity instanceof CrushBody body && player.level() instanceof ServerLevel level) {
				CrushWorld.sync(level, body, player);
			}
		});

		// Every subcommand requires gamemaster permission level.
		CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, environment) ->
			dispatcher.register(Commands.literal("garvetia")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("start")
					.then(Commands.argument("pos", BlockPosArgument.blockPos())
						.executes(GarvetiaMod::start)))
				.then(Commands.literal("info")
					.then(Commands.argument("pos", BlockPosArgument.blockPos())
						.executes(GarvetiaMod::info)))
				.then(Commands.literal("bodies").executes(GarvetiaMod::bodies))
				.then(Commands.literal("stats").executes(GarvetiaMod::stats))
				.then(Commands.literal("clear").executes(GarvetiaMod::clear))));

		LOG.info("Garvetia: hydraulic press ready (max {} t, {} m/s, {} cells per block)",
			Math.round(GarvetiaConfig.maxTons), GarvetiaConfig.crushSpeed, GarvetiaConfig.cellsPerBlock);
	}

	/**
	 * Starts the press at the position with a null second argument; returns 1 on success, or 0
	 * with a failure message when no press is there.
	 */
	private static int start(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerLevel level = ctx.getSource().getLevel();
		BlockPos pos = BlockPosArgument.getBlockPos(ctx, "pos");
		if (level.getBlockEntity(pos) instanceof PressBlockEntity press) {
			press.activate(level, null);
			return 1;
		}
		ctx.getSource().sendFailure(Component.literal(
			"Garvetia: no press at " + pos.toShortString()));
		return 0;
	}

	/**
	 * Prints the press phase, extension, stroke, current force and peak force, both to the sender
	 * and to the log.
	 */
	private static int info(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerLevel level = ctx.getSource().getLevel();
		BlockPos pos = BlockPosArgument.getBlockPos(ctx, "pos");
		if (level.getBlockEntity(pos) instanceof PressBlockEntity press) {
			String msg = String.format(Locale.ROOT,
				"Garvetia %s: phase=%s ext=%.3f stroke=%.3f tons=%.0f peak=%.0f",
				pos.toShortString(), press.phase(), press.ext(), press.stroke, press.tons(), press.peakTons());
			ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
			LOG.info("[Garvetia] {}", msg);
			return 1;
		}
		ctx.getSource().sendFailure(Component.literal(
			"Garvetia: no press at " + pos.toShortString()));
		return 0;
	}

	/**
	 * Reports the counters from the last CrushWorld pass, whichever level that pass was for, with
	 * nanoseconds turned into milliseconds.
	 */
	private static int stats(CommandContext<CommandSourceStack> ctx) {
		String msg = String.format(Locale.ROOT,
			"Garvetia: %d active, %d resting, %d particles, %d substeps, %.2f ms last tick",
			CrushWorld.lastActive, CrushWorld.lastSleeping, CrushWorld.lastParticles,
			CrushWorld.lastSubsteps, CrushWorld.lastTickNanos / 1.0e6);
		ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
		LOG.info("[Garvetia] {}", msg);
		return 1;
	}

	/**
	 * Lists only bodies in the sender's level that have a solver, and returns how many were listed
	 * as the command result.
	 */
	private static int bodies(CommandContext<CommandSourceStack> ctx) {
		ServerLevel level = ctx.getSource().getLevel();
		int count = 0;
		for (Entity e : level.getAllEntities()) {
			if (e instanceof CrushBody body && body.solver != null) {
				AABB box = body.fullBounds();
				String msg = String.format(Locale.ROOT,
					"[Garvetia] body %s at %d %d %d: x %.3f..%.3f y %.3f..%.3f z %.3f..%.3f "
						+ "size %.2f x %.3f x %.2f n=%d sleeping=%s",
					body.source().getBlock().getName().getString(),
					body.ox, body.oy, body.oz,
					box.minX, box.maxX, box.minY, box.maxY, box.minZ, box.maxZ,
					box.getXsize(), box.getYsize(), box.getZsize(),
					body.particleCount(), body.sleeping);
				LOG.info(msg);
				ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
				count++;
			}
		}
		return count;
	}

	/**
	 * Removes crush bodies and shard bursts in the sender's level only, and returns the number
	 * removed.
	 */
	private static int clear(CommandContext<CommandSourceStack> ctx) {
		ServerLevel level = ctx.getSource().getLevel();
		int count = 0;
		// A discarded entity leaves the level's entity list at once, so the loop runs over a copy.
		List<Entity> all = new ArrayList<>();
		level.getAllEntities().forEach(all::add);
		for (Entity e : all) {
			if (e instanceof CrushBody || e instanceof ShardBurst) {
				e.discard();
				count++;
			}
		}
		// Copied into a final local because the message lambda cannot capture the changing count.
		final int removed = count;
		ctx.getSource().sendSuccess(() -> Component.literal(
			"Garvetia: removed " + removed), false);
		return count;
	}

	/** Client-side callbacks; the default set does nothing. */
	public interface ClientHooks {
		void clientTick(CrushBody body);
		void shardTick(ShardBurst shards);
		void pressRunning(PressBlockEntity press);
	}

	/**
	 * Public and mutable, with no-op callbacks until another instance is assigned here.
	 */
	public static ClientHooks CLIENT_HOOKS = new ClientHooks() {
		public void clientTick(CrushBody b) {}
		public void shardTick(ShardBurst s) {}
		public void pressRunning(PressBlockEntity p) {}
	};

	/**
	 * Volatile, so a write from one thread becomes visible to readers on other threads.
	 */
	public static volatile int clientTicks;
}
