package garvetia.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

import garvetia.GarvetiaConfig;
import garvetia.GarvetiaMod;
import garvetia.PressBlockEntity;

/** The hydraulic pump: a loop whose volume and pitch ease toward targets set by the press phase and its
 *  load; it stops once the press has been idle for a while or has faded out. */
public class PressLoopSound extends AbstractTickableSoundInstance {
    private final PressBlockEntity press;
    private int idleTicks;

    PressLoopSound(PressBlockEntity press) {
        super(GarvetiaMod.PUMP, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
        this.press = press;
        this.looping = true;
        this.delay = 0;
        // Near-silent start. If the press is idle on the first tick, a volume below 0.02 stops the
        // loop at once.
        volume = 0.01f;
        pitch = 1f;
        var pos = press.getBlockPos();
        x = pos.getX() + 0.5;
        y = pos.getY() + 0.5;
        z = pos.getZ() + 0.5;
    }

    /** Start the loop unless one is already playing for this press. */
    static void start(PressBlockEntity press) {
        // A stopped sound left in clientSound is replaced by a new one.
        if (press.clientSound instanceof PressLoopSound sound && !sound.isStopped()) {
            return;
        }
        var sound = new PressLoopSound(press);
        press.clientSound = sound;
        Minecraft.getInstance().getSoundManager().play(sound);
    }

    @Override
    public boolean canStartSilent() {
        return true; // starts at near-zero volume and fades in
    }

    @Override
    public void tick() {
        if (press.isRemoved()) {
            stop();
            return;
        }
        var phase = press.phase();
        // Share of the configured maximum, kept in 0..1: 40000 of 80000 tons gives 0.5.
        float load = Math.clamp(press.tons() / GarvetiaConfig.maxTons, 0f, 1f);
        float targetVolume;
        float targetPitch;
        switch (phase) {
            case DOWN -> {
                // At load 0.5: volume 0.775, pitch 0.89.
                targetVolume = 0.55f + 0.45f * load;
                targetPitch = 1.0f - 0.22f * load;
            }
            case HOLD -> {
                targetVolume = 0.45f + 0.30f * load;
                targetPitch = 0.97f - 0.15f * load;
            }
            case UP -> { // retract sounds the same regardless of load
                targetVolume = 0.50f;
                targetPitch = 1.06f;
            }
            default -> {
                targetVolume = 0f;
                targetPitch = 0.9f;
            }
        }
        if (phase == PressBlockEntity.Phase.IDLE) {
            idleTicks++;
            // Checked before this tick's easing. At 0.3 per tick, a volume of 0.5 drops below 0.02
            // by the 11th idle tick.
            if (idleTicks > 12 || volume < 0.02f) {
                stop();
                return;
            }
        } else {
            idleTicks = 0;
        }
        // Each tick closes this share of the gap: 30% while idle so the loop fades quickly, 12%
        // otherwise. Pitch always closes 10%.
        float speed = phase == PressBlockEntity.Phase.IDLE ? 0.3f : 0.12f;
        volume += (targetVolume - volume) * speed;
        pitch += (targetPitch - pitch) * 0.1f;
        // traceTicks advances only while tracing, since && skips it otherwise.
        if (TRACE && ++traceTicks % 10 == 0) {
            GarvetiaMod.LOG.info(String.format(Locale.ROOT,
                    "[Garvetia] pump %s vol=%.2f pitch=%.2f tons=%.0f playing=%s",
                    phase, volume, pitch, press.tons(), Minecraft.getInstance().getSoundManager().isActive(this)));
        }
    }

    /** Enabled with -Dgarvetia.trace=true; logs the live values every 10 ticks. */
    static final boolean TRACE = Boolean.getBoolean("garvetia.trace");
    private int traceTicks;
}
