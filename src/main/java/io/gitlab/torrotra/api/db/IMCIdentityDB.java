package io.gitlab.torrotra.api.db;

import io.gitlab.torrotra.api.model.Ability;
import io.gitlab.torrotra.api.model.AbilityType;
import io.gitlab.torrotra.api.model.ActionType;
import io.gitlab.torrotra.api.model.IdentityKey;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.api.model.IdentitySession;
import io.gitlab.torrotra.api.model.IdentityStats;
import io.gitlab.torrotra.api.model.Profession;
import io.gitlab.torrotra.api.model.Rune;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Interface for database operations required by the Identity plugin.
 * Defines standard asynchronous outputs using CompletableFuture.
 */
public interface IMCIdentityDB {

    /**
     * Initializes the database schema.
     *
     * @return a CompletableFuture representing the initialization task.
     */
    CompletableFuture<Void> initializeSchema();

    /**
     * Registers a new profession.
     *
     * @param systemCode  The internal key.
     * @param displayName The human-readable string.
     * @return a CompletableFuture.
     */
    CompletableFuture<Void> createProfession(String systemCode, String displayName);

    /**
     * Fetches all registered profession types in the system.
     *
     * @return a CompletableFuture resolving to the Collection.
     */
    CompletableFuture<Collection<Profession>> getProfessions();

    /**
     * Registers an ability.
     *
     * @param systemCode  The internal key.
     * @param displayName UI name.
     * @param type        Type classification.
     * @param global      True if the ability is global.
     * @return a CompletableFuture.
     */
    CompletableFuture<Void> createAbility(String systemCode, String displayName, AbilityType type, boolean global);

    /**
     * Fetches all configured abilities.
     *
     * @return a CompletableFuture.
     */
    CompletableFuture<Collection<Ability>> getAbilities();

    /**
     * Fetches all configured runes.
     *
     * @return a CompletableFuture.
     */
    CompletableFuture<Collection<Rune>> getRunes();

    /**
     * Creates the identity records.
     *
     * @param key        The identity key.
     * @param props      The properties.
     * @param startStats The initial statistics.
     * @return a CompletableFuture.
     */
    CompletableFuture<Void> createIdentity(IdentityKey key, IdentityProperties props, IdentityStats startStats);

    /**
     * Resolves the base definition of an identity.
     *
     * @param uuid The identity's UUID.
     * @return a CompletableFuture.
     */
    CompletableFuture<Optional<IdentityKey>> getIdentityKey(UUID uuid);

    /**
     * Resolves identity properties.
     *
     * @param uuid The identity's UUID.
     * @return A CompletableFuture containing the properties.
     */
    CompletableFuture<Optional<IdentityProperties>> getProperties(UUID uuid);

    /**
     * Resolves identity statistics.
     *
     * @param uuid The identity's UUID.
     * @return A CompletableFuture containing the stats.
     */
    CompletableFuture<Optional<IdentityStats>> getStats(UUID uuid);

    /**
     * Resolves a single stat.
     *
     * @param uuid The identity's UUID.
     * @param statKey Target stat name.
     * @return A CompletableFuture containing its value.
     */
    CompletableFuture<Integer> getStat(UUID uuid, String statKey);

    /**
     * Resolves all active equipped abilities mapped by index.
     *
     * @param uuid The identity holding them.
     * @return A CompletableFuture containing slot -> systemCode.
     */
    CompletableFuture<Map<Integer, String>> getEquippedAbilities(UUID uuid);

    /**
     * Assigns an ability to a slot.
     *
     * @param uuid        The identity.
     * @param index       Slot index.
     * @param systemCode  Configured internal key.
     * @return a CompletableFuture.
     */
    CompletableFuture<Void> setEquippedAbility(UUID uuid, int index, String systemCode);

    /**
     * Resolves all active equipped runes mapped by index.
     *
     * @param uuid The target ID.
     * @return A CompletableFuture containing slot -> code.
     */
    CompletableFuture<Map<Integer, String>> getRunes(UUID uuid);

    /**
     * Applies a rune to the slot.
     *
     * @param uuid       Target identity.
     * @param index      Slot index.
     * @param systemCode Configured rune key.
     * @return a CompletableFuture.
     */
    CompletableFuture<Void> setRune(UUID uuid, int index, String systemCode);

    /**
     * Resolves the player's currently active identity.
     *
     * @param playerUuid The player.
     * @return A CompletableFuture.
     */
    CompletableFuture<Optional<UUID>> getActiveIdentity(UUID playerUuid);

    /**
     * Resolves the player's current identity session.
     *
     * @param playerUuid The player
     * @return A CompletableFuture containing the session if present.
     */
    CompletableFuture<Optional<IdentitySession>> getSession(UUID playerUuid);

    /**
     * Sets the player's active identity.
     *
     * @param playerUuid   The player.
     * @param identityUuid The identity to activate.
     * @param contentKey   The content key.
     * @return a CompletableFuture.
     */
    CompletableFuture<Void> setActiveIdentity(UUID playerUuid, UUID identityUuid, String contentKey);

    /**
     * Audit logger for actions.
     *
     * @param playerUuid   The player involved.
     * @param identityUuid The identity involved.
     * @param actionType   The type of action.
     * @return a CompletableFuture.
     */
    CompletableFuture<Void> logAction(UUID playerUuid, UUID identityUuid, ActionType actionType);

    /**
     * Updates the properties of an identity.
     *
     * @param uuid  The identity's UUID.
     * @param props The new properties.
     * @return A future.
     */
    CompletableFuture<Void> updateProperties(UUID uuid, IdentityProperties props);

    /**
     * Replaces the current base stats.
     *
     * @param uuid  The identity's UUID.
     * @param stats The new stats.
     * @return a CompletableFuture.
     */
    CompletableFuture<Void> updateStats(UUID uuid, IdentityStats stats);

    /**
     * Increments an identity's stat by an amount.
     *
     * @param uuid The identity's UUID.
     * @param statKey The stat key.
     * @param amount The amount to add.
     * @return a CompletableFuture.
     */
    CompletableFuture<Void> addStat(UUID uuid, String statKey, int amount);

    /**
     * Releases the resources held by the database layer.
     */
    void shutdown();
}
