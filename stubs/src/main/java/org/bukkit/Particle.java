// Stand-in for the Bukkit API: the particles the plug-in spawns.
package org.bukkit;

public enum Particle {
    ANGRY_VILLAGER,
    DUST,
    SPLASH;

    /** The colour and size of a DUST particle. */
    public record DustOptions(Color color, float size) {
    }
}
