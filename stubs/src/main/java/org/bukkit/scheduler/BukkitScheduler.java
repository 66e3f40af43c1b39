// Stand-in for the Paper server API: the scheduler. Tasks queue for the server's main thread,
// which the console host (standin.ConsoleServer) drains.
package org.bukkit.scheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final BlockingQueue<Runnable> mainThreadQueue = new LinkedBlockingQueue<>();

    public void runTask(JavaPlugin plugin, Runnable task) {
        mainThreadQueue.add(task);
    }

    public BlockingQueue<Runnable> mainThreadQueue() {
        return mainThreadQueue;
    }
}
