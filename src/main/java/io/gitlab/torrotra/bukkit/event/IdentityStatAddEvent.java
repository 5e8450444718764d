/*
 * A cancellable Bukkit event for adding points to a named stat of an identity. The player is
 * nullable, so the event can describe a stat change with no player attached. Its synchronous or
 * asynchronous mode comes from the constructing thread through the base class.
 */
package io.gitlab.torrotra.bukkit.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Triggered when points are added to a stat.
 */
public class IdentityStatAddEvent extends MCIdentityEvent implements Cancellable {
    /**
     * Static and shared across instances, as Bukkit requires for listener lookup through
     * getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final UUID identityUuid;
    private final String statKey;
    private final int amount;
    private boolean cancelled;

    /**
     * player may be null while identityUuid names the target; statKey and amount are stored as
     * given, so zero or negative amounts pass through unchecked.
     */
    public IdentityStatAddEvent(@Nullable Player player, UUID identityUuid, String statKey, int amount) {
        this.player = player;
        this.identityUuid = identityUuid;
        this.statKey = statKey;
        this.amount = amount;
    }

    public @Nullable Player getPlayer() {
        return player;
    }

    public UUID getIdentityUuid() {
        return identityUuid;
    }

    public String getStatKey() {
        return statKey;
    }

    public int getAmount() {
        return amount;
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
