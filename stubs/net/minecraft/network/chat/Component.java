// Stand-in for the Minecraft host: chat text, literal or translatable; getString() formats a
// translatable text from the en_us.json language files of the loaded mods and the game.
package net.minecraft.network.chat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;

public final class Component {
    private static Map<String, String> language;

    private final String text;
    private final Object[] args;
    private final boolean translatable;

    private Component(String text, Object[] args, boolean translatable) {
        this.text = text;
        this.args = args;
        this.translatable = translatable;
    }

    public static Component literal(String text) {
        return new Component(text, new Object[0], false);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args, true);
    }

    public String getString() {
        if (!translatable) return text;
        String format = language().getOrDefault(text, text);
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        try {
            // Uses String.format, so any Java conversion works; the game substitutes only %s, %n$s
            // and %% and rejects others.
            return String.format(format, shown);
        } catch (java.util.IllegalFormatException e) {
            return format;
        }
    }

    /**
     * Loaded once on first use and kept, English only; the game swaps its language table on reload
     * or language change.
     */
    private static synchronized Map<String, String> language() {
        if (language == null) {
            Map<String, String> map = new HashMap<>();
            load(map, "minecraft");
            for (String ns : FabricLoader.getInstance().getModIds()) load(map, ns);
            language = map;
        }
        return language;
    }

    private static void load(Map<String, String> into, String namespace) {
        try (InputStream in = Component.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
            if (in == null) return;
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                into.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}
