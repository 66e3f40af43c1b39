package com.jallador.llmnpc.util;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** Moves work onto the server's main thread, where player and world calls belong. */
public final class AsyncUtil {

    private AsyncUtil() {
    }

    /** Runs the task at once when called on the main thread, else schedules it there. */
    public static void runSync(JavaPlugin plugin, Runnable task) {
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            plugin.getServer().getScheduler().runTask(plugin, task);
        }
    }
}
