package io.gitlab.torrotra.api;

import io.gitlab.torrotra.api.model.ActionType;
import io.gitlab.torrotra.api.model.IdentityKey;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.api.model.IdentityStats;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Abstraction for retrieving and manipulating player identity data.
 * <p>
 * All calls return CompletableFutures.
 */
public interface IdentityProvider {

    /**
     * Retrieves the identity key for the given entity.
     *
     * @param identityUuid The entity UUID
     * @return A CompletableFuture containing the identity key if found
     */
    CompletableFuture<Optional<IdentityKey>> getIdentityKey(UUID identityUuid);

    /**
     * Retrieves the properties for the given entity.
     *
     * @param identityUuid The entity UUID
     * @return A CompletableFuture containing the properties if found
     */
    CompletableFuture<Optional<IdentityProperties>> getProperties(UUID identityUuid);

    /**
     * Retrieves the statistics for the given entity.
     *
     * @param identityUuid The entity UUID
     * @return A CompletableFuture containing the base stats if found
     */
    CompletableFuture<Optional<IdentityStats>> getStats(UUID identityUuid);

    /**
     * Retrieves all equipped abilities for the given entity.
     *
     * @param identityUuid The entity UUID
     * @return A CompletableFuture containing a map of slot to ability system codes
     */
    CompletableFuture<Map<Integer, String>> getEquippedAbilities(UUID identityUuid);

    /**
     * Retrieves all equipped runes for the given entity.
     *
     * @param identityUuid The entity UUID
     * @return A CompletableFuture containing a map of slot to rune system codes
     */
    CompletableFuture<Map<Integer, String>> getRunes(UUID identityUuid);

    /**
     * Retrieves the currently active entity's UUID for a given player.
     *
     * @param playerUuid The player UUID
     * @return A CompletableFuture containing the active entity's UUID if present
     */
    CompletableFuture<Optional<UUID>> getActiveIdentity(UUID playerUuid);

    /**
     * Logs an identity action.
     *
     * @param playerUuid   The player involved
     * @param identityUuid The entity involved
     * @param actionType   The type of action
     * @return A CompletableFuture indicating completion
     */
    CompletableFuture<Void> logAction(UUID playerUuid, UUID identityUuid, ActionType actionType);

    /**
     * Updates the properties of an entity.
     *
     * @param identityUuid The entity UUID
     * @param properties   The new properties
     * @return A CompletableFuture indicating completion
     */
    CompletableFuture<Void> updateProperties(UUID identityUuid, IdentityProperties properties);

    /**
     * Increments an entity's stat.
     *
     * @param identityUuid The entity UUID
     * @param statKey      The stat key
     * @param amount       The amount to add
     * @return A CompletableFuture indicating completion
     */
    CompletableFuture<Void> addStat(UUID identityUuid, String statKey, int amount);

    /**
     * Retrieves a single stat value.
     *
     * @param identityUuid The entity UUID
     * @param statKey      The stat identifier
     * @return A CompletableFuture containing the stat value
     */
    CompletableFuture<Integer> getStat(UUID identityUuid, String statKey);
}
