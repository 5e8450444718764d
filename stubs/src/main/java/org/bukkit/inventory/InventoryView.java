// Stand-in for the Paper/Folia server API: an open inventory on top of the player's own. Raw slots
// below the top inventory's size are its slots; the ones after are the player's, in order.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class InventoryView {
    private final Inventory top;
    private final Player player;

    public InventoryView(Inventory top, Player player) {
        this.top = top;
        this.player = player;
    }

    public Component title() {
        return top.title();
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItem(int rawSlot) {
        // Maps straight to the player slot; Bukkit lists slots 9 to 35 first and the hotbar last.
        return rawSlot < top.getSize() ? top.getItem(rawSlot) : getBottomInventory().getItem(rawSlot - top.getSize());
    }

    public void setItem(int rawSlot, ItemStack item) {
        if (rawSlot < top.getSize()) {
            top.setItem(rawSlot, item);
        } else {
            getBottomInventory().setItem(rawSlot - top.getSize(), item);
        }
    }
}
