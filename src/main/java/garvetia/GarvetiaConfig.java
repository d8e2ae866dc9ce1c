package garvetia;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * config/garvetia.properties, kept hand-written so the comments explain each
 * setting. A missing file is created with defaults.
 */
public final class GarvetiaConfig {
	/**
	 * These defaults match the fallbacks in load(), and they are what save() writes on first run.
	 */
	public static boolean enabled = true;
	/** Force cap in tonnes-force. */
	public static float maxTons = 80_000f;
	/** Plate speed while crushing, m/s. */
	public static float crushSpeed = 0.12f;
	/** Show the force gauge on the action bar near a working press. */
	public static boolean gauge = true;
	/** A block the press cannot beat (obsidian / netherite / bedrock) breaks the press. */
	public static boolean pressBreaks = true;
	/** Simulation detail: grid cells per block. */
	public static int cellsPerBlock = 8;

	private GarvetiaConfig() {}

	private static Path file() {
		return FabricLoader.getInstance().getConfigDir().resolve("garvetia.properties");
	}

	public static void load() {
		Path file = file();
		Properties p = new Properties();
		try {
			if (Files.exists(file)) {
				try (BufferedReader r = Files.newBufferedReader(file)) {
					p.load(r);
				}
			} else {
				// On first run save() writes the current static values, which are still the
				// defaults.
				save(); // leave a file behind with every knob documented
			}
		} catch (IOException | IllegalArgumentException e) {
			GarvetiaMod.LOG.warn("Garvetia: cannot read {}: {}", file, e.toString());
		}
		// Any value other than "true" (case ignored) turns the setting off.
		enabled = Boolean.parseBoolean(p.getProperty("enabled", "true").trim());
		maxTons = (float) num(p, "maxTons", 80_000.0, 1_000.0, 1_000_000.0);
		crushSpeed = (float) num(p, "crushSpeed", 0.12, 0.03, 0.4);
		gauge = Boolean.parseBoolean(p.getProperty("gauge", "true").trim());
		pressBreaks = Boolean.parseBoolean(p.getProperty("pressBreaks", "true").trim());
		// The cast truncates toward zero, so 7.9 becomes 7.
		cellsPerBlock = (int) num(p, "cellsPerBlock", 8.0, 6.0, 10.0);
	}

	public static void save() {
		try {
			Files.writeString(file(), String.join(System.lineSeparator(),
				"# Garvetia - hydraulic press (also editable in game: Options > Garvetia...)",
				"enabled=" + enabled,
				"# force limit in tonnes-force (80000 = the largest forging press in the world)",
				"maxTons=" + fmt(maxTons),
				"# plate speed while crushing, m/s (0.03..0.4)",
				"crushSpeed=" + fmt(crushSpeed),
				"# show the force on the action bar of players near a working press",
				"gauge=" + gauge,
				"# a block the press cannot beat (obsidian, netherite, bedrock) breaks it",
				"pressBreaks=" + pressBreaks,
				"# simulation detail: grid cells per block (6 = fast, 8 = default, 10 = fine)",
				"cellsPerBlock=" + cellsPerBlock,
				""));
		} catch (IOException e) {
			GarvetiaMod.LOG.warn("Garvetia: cannot write {}: {}", file(), e.toString());
		}
	}

	private static String fmt(float v) {
		// Whole numbers are written without a fraction, so 80000.0 is saved as "80000" and 0.12 as
		// "0.12".
		return v == Math.rint(v) ? Long.toString((long) v) : Float.toString(v);
	}

	private static double num(Properties p, String key, double def, double lo, double hi) {
		try {
			// Values out of range are clamped without any warning. Only text that cannot be parsed
			// is logged.
			return Math.clamp(Double.parseDouble(p.getProperty(key, Double.toString(def)).trim()), lo, hi);
		} catch (NumberFormatException e) {
			GarvetiaMod.LOG.warn("Garvetia: bad value for {}, using {}", key, def);
			return def;
		}
	}
}
