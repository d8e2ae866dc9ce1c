// Stand-in for the Minecraft host: the playing sounds; events need an entry in an assets/<ns>/sounds.json.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonParser;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoundManager.class);
    private final List<SoundInstance> playing = new ArrayList<>();
    private final Map<String, Set<String>> events = new HashMap<>();
    private final Set<Identifier> warned = new HashSet<>();

    /** Starts {@code sound}, unless its event is unknown (warned once) or it is silent and may not start so. */
    public void play(SoundInstance sound) {
        Identifier id = sound.getIdentifier();
        if (!events(id.getNamespace()).contains(id.getPath())) {
            if (warned.add(id)) {
                LOGGER.warn("Unable to play unknown soundEvent: {}", id);
            }
        } else if (sound.canStartSilent() || sound.getVolume() > 0f) {
            playing.add(sound);
        }
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** Host: the sounds playing now, in start order. */
    public List<SoundInstance> playing() {
        return Collections.unmodifiableList(playing);
    }

    /** Host: ticks each playing tickable sound and drops the stopped ones. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof AbstractTickableSoundInstance t && !t.isStopped()) {
                t.tick();
            }
        }
        // Only stopped tickable sounds leave the list here; the game also drops any sound whose
        // audio has finished.
        playing.removeIf(s -> s instanceof AbstractTickableSoundInstance t && t.isStopped());
    }

    private Set<String> events(String namespace) {
        // Event names are read once per namespace and then cached; the game rebuilds its sound
        // table on each resource reload.
        return events.computeIfAbsent(namespace, ns -> {
            Set<String> names = new HashSet<>();
            try {
                for (URL url : Collections.list(SoundManager.class.getClassLoader()
                        .getResources("assets/" + ns + "/sounds.json"))) {
                    try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        names.addAll(JsonParser.parseReader(r).getAsJsonObject().keySet());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return names;
        });
    }
}
