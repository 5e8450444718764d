// Stand-in for the Paper/Folia server API: an inventory of slots held in memory.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

public class Inventory {
    private static final int MAX_STACK = 64;
    private final ItemStack[] items;
    private final Component title;

    /** The stand-in has no use for the holder. */
    public Inventory(InventoryHolder holder, int size, Component title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    public Component title() {
        return title;
    }

    /** The live stack in a slot, or null when the slot is empty. */
    public synchronized ItemStack getItem(int slot) {
        ItemStack item = items[slot];
        if (item != null && (item.getAmount() <= 0 || item.getType() == Material.AIR)) {
            items[slot] = null;
        }
        return items[slot];
    }

    public synchronized void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            int remaining = toAdd[i].getAmount();
            for (int slot = 0; slot < items.length && remaining > 0; slot++) {
                ItemStack here = getItem(slot);
                // An empty slot is used when reached, before any later similar stack; Bukkit tops
                // up partial stacks first.
                if (here == null) {
                    here = toAdd[i].clone();
                    here.setAmount(0);
                    items[slot] = here;
                } else if (!here.isSimilar(toAdd[i])) {
                    continue;
                }
                int moved = Math.min(remaining, MAX_STACK - here.getAmount());
                here.setAmount(here.getAmount() + moved);
                remaining -= moved;
            }
            if (remaining > 0) {
                ItemStack rest = toAdd[i].clone();
                rest.setAmount(remaining);
                leftovers.put(i, rest);
            }
        }
        return leftovers;
    }
}
