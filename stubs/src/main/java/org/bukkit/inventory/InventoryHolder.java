// Stand-in for the Paper/Folia server API.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
