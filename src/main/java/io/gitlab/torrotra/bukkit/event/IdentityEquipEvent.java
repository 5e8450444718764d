/*
 * A cancellable Bukkit event for a player equipping an identity item, carrying the player, the
 * identity UUID and the item stack. Its synchronous or asynchronous mode comes from the
 * constructing thread through the base class.
 */
package io.gitlab.torrotra.bukkit.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Triggered when an identity item is equipped.
 */
public class IdentityEquipEvent extends MCIdentityEvent implements Cancellable {
    /**
     * Static and shared by every instance, as Bukkit requires for getHandlerList and getHandlers
     * to agree.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final UUID identityUuid;
    private final ItemStack identityItem;
    /**
     * False until a listener calls setCancelled(true); the event only stores the flag.
     */
    private boolean cancelled;

    /**
     * The item is kept as the same reference the caller passed, so any change a listener makes to
     * that ItemStack is seen by the caller.
     */
    public IdentityEquipEvent(Player player, UUID identityUuid, ItemStack identityItem) {
        this.player = player;
        this.identityUuid = identityUuid;
        this.identityItem = identityItem;
    }

    public Player getPlayer() {
        return player;
    }

    public UUID getIdentityUuid() {
        return identityUuid;
    }

    public ItemStack getIdentityItem() {
        return identityItem;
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
