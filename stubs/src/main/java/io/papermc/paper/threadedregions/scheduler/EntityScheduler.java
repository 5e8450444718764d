// Stand-in for the Paper/Folia server API: runs a player's tasks on the server thread; a task for a
// player who has quit is not run, and its retired callback runs instead.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class EntityScheduler {
    private final Server server;
    private final Player player;

    public EntityScheduler(Server server, Player player) {
        this.server = server;
        this.player = player;
    }

    /**
     * Never null here; Folia returns null for a removed entity.
     */
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        ScheduledTask scheduled = new ScheduledTask() { };
        server.runOnServerThread(() -> {
            if (player.isOnline()) {
                task.accept(scheduled);
            } else if (retired != null) {
                retired.run();
            }
        });
        return scheduled;
    }
}
