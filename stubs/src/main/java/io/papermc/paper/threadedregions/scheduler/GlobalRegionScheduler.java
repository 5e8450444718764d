// Stand-in for the Paper/Folia server API: runs tasks on the server thread, as a server does
// only for an enabled plugin.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class GlobalRegionScheduler {
    private final Server server;

    public GlobalRegionScheduler(Server server) {
        this.server = server;
    }

    public void execute(Plugin plugin, Runnable task) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        server.runOnServerThread(task);
    }
}
