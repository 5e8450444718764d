// Stand-in for the Paper/Folia server API: static access to the one running server.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * Unlike Bukkit, whose setServer throws UnsupportedOperationException once a server is set,
     * this stub replaces the server, so each test can install a new one.
     */
    public static void setServer(Server running) {
        server = running;
    }

    public static Server getServer() {
        return server;
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static AsyncScheduler getAsyncScheduler() {
        return new AsyncScheduler(server);
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return new GlobalRegionScheduler(server);
    }

    public static RegionScheduler getRegionScheduler() {
        return new RegionScheduler(server);
    }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    public static PlayerProfile createProfile(UUID id) {
        return new PlayerProfile(id);
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    /** Only online players are found, as on a server. */
    public static Player getPlayer(UUID id) {
        Player player = server.getPlayers().get(id);
        return player != null && player.isOnline() ? player : null;
    }
}
