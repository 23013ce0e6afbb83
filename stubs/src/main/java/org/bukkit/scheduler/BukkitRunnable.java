// Stand-in for the server API.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private boolean cancelled;

    /**
     * Calling this twice schedules twice here; Bukkit throws IllegalStateException.
     */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        plugin.getServer().runTaskLater(plugin, () -> {
            if (!cancelled) run();
            if (!cancelled) runTaskTimer(plugin, period, period);
        }, delay);
    }

    public void cancel() {
        cancelled = true;
    }
}
