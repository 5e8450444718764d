/*
 * A cancellable Bukkit event that carries the player, the identity UUID, the slot index and the
 * ability code for an ability being placed in a slot. Whether it is synchronous or asynchronous is
 * set by the base class from the thread that constructs it. The cancelled flag is only stored
 * here, and the code that calls the event decides what cancellation means.
 */
package io.gitlab.torrotra.bukkit.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Triggered when an ability is set in a slot.
 */
public class IdentityAbilitySetEvent extends MCIdentityEvent implements Cancellable {
    /**
     * Static so every instance shares one listener list, because Bukkit finds listeners through
     * getHandlerList and getHandlers must return that same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final UUID identityUuid;
    private final int slot;
    private final String abilityCode;
    /**
     * Starts false, and only setCancelled changes it.
     */
    private boolean cancelled;

    /**
     * abilityCode may be null, as the annotation allows, and slot is stored as given with no range
     * check.
     */
    public IdentityAbilitySetEvent(Player player, UUID identityUuid, int slot, @Nullable String abilityCode) {
        this.player = player;
        this.identityUuid = identityUuid;
        this.slot = slot;
        this.abilityCode = abilityCode;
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

    public @Nullable String getAbilityCode() {
        return abilityCode;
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
