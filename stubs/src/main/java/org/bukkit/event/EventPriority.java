// Stand-in for the Bukkit API: when a handler runs.
package org.bukkit.event;

public enum EventPriority {
    /**
     * Only MONITOR here; Bukkit also has LOWEST through HIGHEST.
     */
    MONITOR
}
