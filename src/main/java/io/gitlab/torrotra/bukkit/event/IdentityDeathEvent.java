/*
 * A Bukkit event for a player dying with an identity, carrying the item that may drop and a drop
 * flag that listeners can change. It is not cancellable, so the drop flag is the only value
 * listeners can alter.
 */
package io.gitlab.torrotra.bukkit.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Triggered on player death with an identity; the drop flag tells whether the item is dropped.
 */
public class IdentityDeathEvent extends MCIdentityEvent {
    /**
     * One static list per event class, returned by both getHandlers and getHandlerList so Bukkit
     * dispatches to the same listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final UUID identityUuid;
    private final ItemStack droppedItem;
    /**
     * Defaults to false, so isDrop reports no drop unless a listener calls setDrop(true); with
     * several listeners, the last write wins.
     */
    private boolean drop = false;

    public IdentityDeathEvent(Player player, UUID identityUuid, ItemStack droppedItem) {
        this.player = player;
        this.identityUuid = identityUuid;
        this.droppedItem = droppedItem;
    }

    public Player getPlayer() {
        return player;
    }

    public UUID getIdentityUuid() {
        return identityUuid;
    }

    public ItemStack getDroppedItem() {
        return droppedItem;
    }

    public boolean isDrop() {
        return drop;
    }

    public void setDrop(boolean drop) {
        this.drop = drop;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
