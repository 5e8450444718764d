// Stand-in for the Paper/Folia server API: runs tasks on the async pool, off the server thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class AsyncScheduler {
    private final Server server;

    public AsyncScheduler(Server server) {
        this.server = server;
    }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        ScheduledTask scheduled = new ScheduledTask() { };
        server.runAsync(() -> task.accept(scheduled));
        return scheduled;
    }
}
