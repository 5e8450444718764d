// Stand-in for the Paper/Folia server API: a player, kept in memory; what it is sent is kept as plain text.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

import standin.Text;

public class Player extends HumanEntity implements CommandSender {
    private final UUID uuid;
    private final String name;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Consumer<String> out;
    private volatile boolean online;
    private volatile InventoryView openView;
    private final Location location;

    /** out, when not null, also gets each message as it arrives. */
    public Player(UUID uuid, String name, Location location, Consumer<String> out) {
        this.uuid = uuid;
        this.name = name;
        this.location = location;
        this.out = out;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
        if (!online) {
            openView = null;
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only permissions granted through setPermission count here; a real server also applies op
        // status and each permission's declared default.
        return permissions.contains(permission);
    }

    public void setPermission(String permission, boolean granted) {
        if (granted) {
            permissions.add(permission);
        } else {
            permissions.remove(permission);
        }
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        if (out != null) {
            out.accept(message);
        }
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(Text.plain(message));
    }

    /** Everything this player was sent, as plain text. */
    public List<String> getMessages() {
        return messages;
    }

    public InventoryView openInventory(Inventory inventory) {
        openView = new InventoryView(inventory, this);
        return openView;
    }

    /** The open view, or null when none is open. */
    public InventoryView getOpenInventory() {
        // Gives null when no view is open, unlike Bukkit, whose getOpenInventory always gives a
        // view, the player's own inventory at least.
        return openView;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    public EntityScheduler getScheduler() {
        return new EntityScheduler(Bukkit.getServer(), this);
    }
}
