// Stand-in for the Paper/Folia server API: one server thread runs the global, region and entity
// schedulers' tasks; the async scheduler runs on a pool of other threads.
package org.bukkit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final World world = new World("world");
    /** Tasks handed to the server thread or the async pool and not yet finished. */
    protected final AtomicInteger pending = new AtomicInteger();
    private volatile Thread serverThread;
    protected final ExecutorService serverExecutor = Executors.newSingleThreadExecutor(task -> {
        serverThread = new Thread(task, "Server thread");
        serverThread.setDaemon(true);
        return serverThread;
    });
    protected final ExecutorService asyncExecutor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Async scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Every player who joined, keyed by UUID; offline ones stay for a later join. */
    public Map<UUID, Player> getPlayers() {
        return players;
    }

    public World getWorld() {
        return world;
    }

    public void runOnServerThread(Runnable task) {
        submit(serverExecutor, task);
    }

    public void runAsync(Runnable task) {
        submit(asyncExecutor, task);
    }

    private void submit(ExecutorService executor, Runnable task) {
        pending.incrementAndGet();
        try {
            executor.execute(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    pending.decrementAndGet();
                }
            });
        } catch (RejectedExecutionException stopped) {
            pending.decrementAndGet();
        }
    }
}
