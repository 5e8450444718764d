// Stand-in for the Paper/Folia server API: what a click in an inventory view does.
package org.bukkit.event.inventory;

public enum InventoryAction {
    /**
     * Only part of Bukkit's set; NOTHING, HOTBAR_SWAP, the drop actions and others are absent.
     */
    PLACE_ALL, PLACE_ONE, PLACE_SOME, SWAP_WITH_CURSOR, PICKUP_ALL, PICKUP_HALF, PICKUP_ONE, PICKUP_SOME, MOVE_TO_OTHER_INVENTORY
}
