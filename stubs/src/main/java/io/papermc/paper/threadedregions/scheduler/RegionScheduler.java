// Stand-in for the Paper/Folia server API: runs a location's tasks on the server thread (one region).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class RegionScheduler {
    private final Server server;

    public RegionScheduler(Server server) {
        this.server = server;
    }

    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        ScheduledTask scheduled = new ScheduledTask() { };
        server.runOnServerThread(() -> task.accept(scheduled));
        return scheduled;
    }
}
