// Stand-in for the Paper/Folia server API: a chunk that holds plugin tickets.
package org.bukkit;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

public class Chunk {
    private final Set<Plugin> tickets = ConcurrentHashMap.newKeySet();

    public boolean addPluginChunkTicket(Plugin plugin) {
        return tickets.add(plugin);
    }

    public boolean removePluginChunkTicket(Plugin plugin) {
        return tickets.remove(plugin);
    }
}
