// Stand-in for the Bukkit API: a task the server's tick runs.
package org.bukkit.scheduler;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    private Server server;

    public void runTaskTimer(Plugin plugin, long delay, long period) {
        server = plugin.getServer();
        server.schedule(this, delay, period);
    }

    public void cancel() {
        // Before runTaskTimer this throws NullPointerException, not Bukkit's
        // IllegalStateException.
        server.cancel(this);
    }
}
