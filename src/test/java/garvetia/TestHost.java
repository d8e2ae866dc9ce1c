package garvetia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The host as the program joins it, for tests: the mod started once per JVM through its fabric.mod.json
 * entry points (main, then client), a flat world with one player at 0 63 5 and a client beside it.
 * Each test class runs in a JVM of its own (see the pom), so each starts from a fresh host.
 */
public final class TestHost {
    private static Commands commands;
    public ServerLevel level = new ServerLevel();
    public final ServerPlayer player = new ServerPlayer(level, "Player");
    public Minecraft client;

    /** Starts the mod once; {@code config} is written as config/garvetia.properties first, or the file removed if null. */
    public static void startMod(String config) throws IOException {
        if (commands != null) return;
        Path file = FabricLoader.getInstance().getConfigDir().resolve("garvetia.properties");
        if (config == null) Files.deleteIfExists(file);
        else Files.writeString(file, config);
        for (ModInitializer m : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) m.onInitialize();
        for (ClientModInitializer m : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) m.onInitializeClient();
        commands = new Commands();
    }

    public TestHost() {
        player.setPos(0.5, 63, 5.5);
        level.addPlayer(player);
        client = Minecraft.start(level);
    }

    public void set(int x, int y, int z, Block block) {
        level.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Sets the block at (x, 63, z) under a press at (x, 64, z), starts the press by command and returns it. */
    public PressBlockEntity startPress(int x, int z, Block block) {
        set(x, 63, z, block);
        set(x, 64, z, GarvetiaMod.PRESS);
        command("garvetia start " + x + " 64 " + z);
        return press(x, 64, z);
    }

    /** The player right-clicks the block at the position. */
    public void use(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(pos.getCenter(), Direction.UP, pos));
    }

    /** Server and client ticks. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            level.tick();
            client.runTick();
        }
    }

    /** Runs a command line as the player at the given permission level; returns its feedback, failures marked "! ". */
    public List<String> command(String line, int permission) {
        List<String> out = new ArrayList<>();
        commands.performPrefixedCommand(new CommandSourceStack(level, player.position(), permission,
                (msg, failure) -> out.add((failure ? "! " : "") + msg.getString())), line);
        return out;
    }

    public List<String> command(String line) {
        return command(line, 4);
    }

    /** The player's action-bar texts, oldest first. */
    public List<String> actionBar() {
        return player.overlayMessages.stream().map(c -> c.getString()).toList();
    }

    /** Saves and loads the world, as a reload does. */
    public void reload() {
        level = level.reload();
        client = Minecraft.start(level);
    }

    /** The press at the position. */
    public PressBlockEntity press(int x, int y, int z) {
        return (PressBlockEntity) level.getBlockEntity(new BlockPos(x, y, z));
    }

    /** Ticks until the press is idle again (at most {@code max} ticks); returns the ticks taken. */
    public int runStroke(PressBlockEntity press, int max) {
        int t = 0;
        do {
            tick(1);
            t++;
        } while (press.phase() != PressBlockEntity.Phase.IDLE && t < max);
        return t;
    }
}
