// Stand-in for the Bukkit API.
package org.bukkit.potion;

import java.io.Serializable;

/**
 * Java-serializable here; Bukkit's is ConfigurationSerializable instead.
 */
public class PotionEffect implements Serializable {

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }

    public String toString() { return type + " (" + duration + " ticks, amplifier " + amplifier + ")"; }
}
