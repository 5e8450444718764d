// Stand-in for the Paper/Folia server API: a human with an inventory and an item on the cursor.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity implements InventoryHolder {
    private final PlayerInventory inventory = new PlayerInventory(this);
    private ItemStack cursor;

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item;
    }

    /** The item held on the cursor, or null. */
    public ItemStack getItemOnCursor() {
        // An empty cursor gives null here; Bukkit gives an air stack.
        if (cursor != null && (cursor.getAmount() <= 0 || cursor.getType() == org.bukkit.Material.AIR)) {
            cursor = null;
        }
        return cursor;
    }
}
