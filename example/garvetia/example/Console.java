/*
 * Runs the mod's main and then client entry points, builds a level with one player and a client,
 * then reads standard input line by line. Each line is either one of a few verbs handled here
 * directly on the level (setblock, tick, use, attack, damage, reload) or passed whole to the
 * command dispatcher at permission level 4. After every line, report prints and clears the level's
 * recorded sounds, lists entities and drops not printed before, and shows the newest action-bar
 * text. The seen sets and overlay count persist across lines, so each thing is printed once.
 */
package garvetia.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A dedicated-server console on the host stand-in: starts the mod's entry points, a flat world with one
 * operator player at 0 63 5 and a client beside it, then runs each typed line and prints what it caused.
 */
public final class Console {
    /**
     * Reassigned by reload, together with client; player and commands are created once.
     */
    private ServerLevel level;
    private final ServerPlayer player;
    private final Commands commands;
    private Minecraft client;
    /**
     * Drops are keyed by UUID and other entities by numeric id, so a drop and an entity never
     * block each other from printing.
     */
    private final Set<UUID> seenDrops = new HashSet<>();
    private final Set<Integer> seenEntities = new HashSet<>();
    /**
     * Size of the player's overlay list at the last report; only growth past it prints, and only
     * the newest message, so two messages from one line show as one.
     */
    private int seenOverlays;

    private Console() {
        // Main initializers all run before client ones, and both before the level and client
        // exist.
        for (ModInitializer mod : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) mod.onInitialize();
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) mod.onInitializeClient();
        commands = new Commands();
        level = new ServerLevel();
        player = new ServerPlayer(level, "Player");
        // The centre of block 0 63 5, standing on the top of y 62.
        player.setPos(0.5, 63, 5.5);
        level.addPlayer(player);
        // The player is marked as seen so report never lists it as a new entity.
        seenEntities.add(player.getId());
        client = Minecraft.start(level);
    }

    public static void main(String[] args) throws IOException {
        Console console = new Console();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Stops at end of input, when readLine returns null.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank and # lines are neither echoed nor reported.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            console.run(line);
        }
    }

    private void run(String line) {
        // The line is trimmed and non-empty, so w[0] is the first word and never empty.
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                // Words 1 to 3 are the position and word 4 the block id; a short line throws
                // IndexOutOfBoundsException, caught below.
                case "setblock" -> setblock(pos(w, 1), w[4]);
                case "tick" -> {
                    if (w.length != 3 || !w[1].equals("step")) throw new IllegalArgumentException("usage: tick step N");
                    tick(Integer.parseInt(w[2]));
                }
                // The hit sits at the block centre on the up face; the position is parsed three
                // times from the same words.
                case "use" -> level.getBlockState(pos(w, 1)).useWithoutItem(level, player,
                        new BlockHitResult(pos(w, 1).getCenter(), Direction.UP, pos(w, 1)));
                case "attack" -> player.attack(entity(w[1]));
                case "damage" -> {
                    if (w.length != 4 || !w[3].equals("explosion")) throw new IllegalArgumentException("usage: damage ID AMOUNT explosion");
                    // The damage source has no causing entity; AMOUNT is parsed as a float.
                    entity(w[1]).hurtServer(level, new DamageSource(DamageType.EXPLOSION, null), Float.parseFloat(w[2]));
                }
                case "reload" -> {
                    // The level builds its successor and the client is restarted on it.
                    level = level.reload();
                    client = Minecraft.start(level);
                    System.out.println("World saved and loaded");
                }
                // Unknown verbs go to the dispatcher from the player's position at level 4, with
                // its output routed through feedback.
                default -> commands.performPrefixedCommand(new CommandSourceStack(level, player.position(), 4, this::feedback), line);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            System.out.println("! " + e.getMessage());
        }
        // Runs even after an error, so anything the failed line caused is still printed.
        report();
    }

    private void feedback(Component message, boolean failure) {
        // Failures get the same "! " prefix as errors caught in run.
        System.out.println((failure ? "! " : "") + message.getString());
    }

    private static BlockPos pos(String[] w, int at) {
        return new BlockPos(Integer.parseInt(w[at]), Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2]));
    }

    private Entity entity(String id) {
        Entity e = level.getEntity(Integer.parseInt(id));
        // A removed entity that is still found counts as missing.
        if (e == null || e.isRemoved()) throw new IllegalArgumentException("No entity " + id);
        return e;
    }

    private void setblock(BlockPos pos, String id) {
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
        if (block == null) throw new IllegalArgumentException("Unknown block " + id);
        // UPDATE_ALL so neighbours and clients are told of the change.
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        System.out.println("Changed the block at " + pos.toShortString());
    }

    /** N server and client ticks, then one frame. */
    private void tick(int n) {
        for (int i = 0; i < n; i++) {
            // Server tick first, then client tick, each step.
            level.tick();
            client.runTick();
        }
        // Reported before the frame, so sounds from the ticks are printed and cleared first.
        report();
        // Partial tick 1 renders the state at the end of the last tick.
        System.out.println(client.renderFrame(1f));
        for (SoundInstance sound : client.getSoundManager().playing()) {
            System.out.println(String.format(Locale.ROOT, "playing %s volume %.2f pitch %.2f",
                    sound.getIdentifier(), sound.getVolume(), sound.getPitch()));
        }
    }

    /** Sounds, new entities with their ids, drops and the newest action-bar text since the last report. */
    private void report() {
        for (ServerLevel.Sound s : level.sounds) {
            System.out.println(String.format(Locale.ROOT, "sound %s at %.1f %.1f %.1f volume %.2f pitch %.2f",
                    s.event(), s.x(), s.y(), s.z(), s.volume(), s.pitch()));
        }
        level.sounds.clear();
        // Particles and explosions are dropped unprinted so they don't accumulate between reports.
        level.particles.clear();
        level.explosions.clear();
        for (Entity e : level.getAllEntities()) {
            if (e instanceof ItemEntity item) {
                // add is false for a UUID already printed.
                if (seenDrops.add(item.getUUID())) {
                    System.out.println(String.format(Locale.ROOT, "drop %s at %.1f %.1f %.1f", item.getItem(), e.getX(), e.getY(), e.getZ()));
                }
            } else if (seenEntities.add(e.getId())) {
                System.out.println(String.format(Locale.ROOT, "entity %d %s at %.1f %.1f %.1f", e.getId(), e.getType(), e.getX(), e.getY(), e.getZ()));
            }
        }
        List<Component> overlays = player.overlayMessages;
        if (overlays.size() > seenOverlays) System.out.println("action bar: " + overlays.get(overlays.size() - 1).getString());
        seenOverlays = overlays.size();
    }
}
