// Stand-in for the Bukkit API: the potion effects the plug-in applies.
package org.bukkit.potion;

public enum PotionEffectType {
    SPEED,
    STRENGTH
}
