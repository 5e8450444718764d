/*
 * A non-cancellable Bukkit event that carries a new identity's key, properties and stats, with no
 * player reference. As with the other identity events, it is synchronous or asynchronous depending
 * on the thread that constructs it.
 */
package io.gitlab.torrotra.bukkit.event;

import io.gitlab.torrotra.api.model.IdentityKey;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.api.model.IdentityStats;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Triggered when an identity is created.
 */
public class IdentityCreationEvent extends MCIdentityEvent {
    /**
     * Static so every instance and getHandlerList share one listener list, as Bukkit's event
     * lookup requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final IdentityKey identityKey;
    private final IdentityProperties properties;
    private final IdentityStats stats;

    /**
     * Stores the three references exactly as passed, with no null checks.
     */
    public IdentityCreationEvent(IdentityKey identityKey, IdentityProperties properties, IdentityStats stats) {
        this.identityKey = identityKey;
        this.properties = properties;
        this.stats = stats;
    }

    public IdentityKey getIdentityKey() {
        return identityKey;
    }

    public IdentityProperties getProperties() {
        return properties;
    }

    public IdentityStats getStats() {
        return stats;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
