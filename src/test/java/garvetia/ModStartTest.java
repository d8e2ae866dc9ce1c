/*
 * Starts the mod with no config file, then checks the startup log line, the registry entries under
 * the mod's id and the default config written back. stderr is swapped for a buffer during start
 * and restored in a finally, so a failing start cannot leave it redirected.
 */
package garvetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;

/** The mod started through its fabric.mod.json entry point registers its content and writes its config. */
class ModStartTest {
    @Test
    void startRegistersContentAndWritesDefaultConfig() throws Exception {
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(log, true));
        try {
            TestHost.startMod(null);
        } finally {
            System.setErr(err);
        }
        // These are the defaults: an 80000 t cap, 0.12 m/s and 8 cells per block.
        assertTrue(log.toString().contains("Garvetia: hydraulic press ready (max 80000 t, 0.12 m/s, 8 cells per block)"), log.toString());
        assertInstanceOf(PressBlock.class, BuiltInRegistries.BLOCK.getValue(GarvetiaMod.id("hydraulic_press")));
        assertEquals(GarvetiaMod.PRESS, ((BlockItem) BuiltInRegistries.ITEM.getValue(GarvetiaMod.id("hydraulic_press"))).getBlock());
        assertNotNull(BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(GarvetiaMod.id("hydraulic_press")));
        assertEquals(GarvetiaMod.BODY, BuiltInRegistries.ENTITY_TYPE.getValue(GarvetiaMod.id("crushed_block")));
        assertEquals(GarvetiaMod.SHARDS, BuiltInRegistries.ENTITY_TYPE.getValue(GarvetiaMod.id("shards")));
        // Each press sound must be registered as garvetia:press.<name>. The name serves as the
        // failure message.
        for (String s : new String[] {"motor_start", "pump", "strain", "clunk", "hiss", "relief", "snap"}) {
            assertNotNull(BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("garvetia:press." + s)), s);
        }
        String config = Files.readString(Path.of("config/garvetia.properties"));
        for (String line : new String[] {"enabled=true", "maxTons=80000", "crushSpeed=0.12", "gauge=true", "pressBreaks=true", "cellsPerBlock=8"}) {
            // Requiring the platform line separator after each line stops maxTons=80000 from
            // matching a longer value such as 800000. It also requires the file to end each entry
            // with that separator.
            assertTrue(config.contains(line + System.lineSeparator()), line);
        }
    }
}
