/*
 * A cancellable Bukkit event for a player unequipping an identity. Unlike the equip event, it
 * carries no item, only the player and the identity UUID.
 */
package io.gitlab.torrotra.bukkit.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Triggered when an identity item is unequipped.
 */
public class IdentityUnequipEvent extends MCIdentityEvent implements Cancellable {
    /**
     * Static so every instance and getHandlerList share the one listener list Bukkit uses.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final UUID identityUuid;
    /**
     * Starts false and is changed only by setCancelled; the event just holds the flag for the
     * caller to read.
     */
    private boolean cancelled;

    public IdentityUnequipEvent(Player player, UUID identityUuid) {
        this.player = player;
        this.identityUuid = identityUuid;
    }

    public Player getPlayer() {
        return player;
    }

    public UUID getIdentityUuid() {
        return identityUuid;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
