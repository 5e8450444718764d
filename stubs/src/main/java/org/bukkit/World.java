// Stand-in for the Paper/Folia server API: a world that keeps its chunks and the items dropped in it.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.inventory.ItemStack;

public class World {
    /** An item lying on the ground. */
    public record Dropped(Location location, ItemStack item) {
    }

    private final String name;
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
    private final List<Dropped> dropped = new CopyOnWriteArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), k -> new Chunk());
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        // Bukkit drops at a random offset and returns the entity; this stub keeps the exact
        // location.
        dropped.add(new Dropped(location.clone(), item.clone()));
    }

    public List<Dropped> getDropped() {
        return dropped;
    }
}
