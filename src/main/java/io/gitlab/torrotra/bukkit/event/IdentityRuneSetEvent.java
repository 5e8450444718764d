/*
 * A cancellable Bukkit event for a rune being placed in a slot, carrying the player, the identity
 * UUID, the slot index and a rune code that may be null. Its synchronous or asynchronous mode
 * comes from the constructing thread through the base class.
 */
package io.gitlab.torrotra.bukkit.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Triggered when a rune is set in a slot.
 */
public class IdentityRuneSetEvent extends MCIdentityEvent implements Cancellable {
    /**
     * Static so every instance and getHandlerList expose the one listener list Bukkit dispatches
     * to.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final UUID identityUuid;
    private final int slot;
    private final String runeCode;
    private boolean cancelled;

    /**
     * runeCode may be null, as the annotation allows, and slot is kept as given with no range
     * check.
     */
    public IdentityRuneSetEvent(Player player, UUID identityUuid, int slot, @Nullable String runeCode) {
        this.player = player;
        this.identityUuid = identityUuid;
        this.slot = slot;
        this.runeCode = runeCode;
    }

    public Player getPlayer() {
        return player;
    }

    public UUID getIdentityUuid() {
        return identityUuid;
    }

    public int getSlot() {
        return slot;
    }

    public @Nullable String getRuneCode() {
        return runeCode;
    }

    /**
     * Satisfies Cancellable; the flag starts false and changes only through setCancelled.
     */
    public boolean isCancelled() {
        return cancelled;
    }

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
