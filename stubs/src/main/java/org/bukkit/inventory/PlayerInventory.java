// Stand-in for the Paper/Folia server API: a player's 36 slots, the first nine being the hotbar.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory(InventoryHolder holder) {
        super(holder, 36, Component.text("Inventory"));
    }

    /** The live stack in the selected hotbar slot, or air. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        // There is no 0 to 8 range check, unlike Bukkit.
        heldSlot = slot;
    }
}
