/*
 * Wraps the IMCIdentityDB layer, passing most calls straight through and lowercasing system, stat,
 * ability and rune codes first. It also keeps the static MCIdentityManager cache in step with the
 * database. setActiveIdentity writes the database first, then loads the chosen identity into the
 * cache, or drops the player's entry when the identity is null. updateProperties and updateStats
 * patch a cached session only after their database write completes. The constructor publishes
 * itself in the static instance field, so hasDatabase reflects the most recently constructed
 * provider.
 */
package io.gitlab.torrotra.common;

import io.gitlab.torrotra.api.IdentityProvider;
import io.gitlab.torrotra.api.db.IMCIdentityDB;
import io.gitlab.torrotra.api.model.Ability;
import io.gitlab.torrotra.api.model.AbilityType;
import io.gitlab.torrotra.api.model.ActionType;
import io.gitlab.torrotra.api.model.ActiveIdentitySession;
import io.gitlab.torrotra.api.model.IdentityKey;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.api.model.IdentitySession;
import io.gitlab.torrotra.api.model.IdentityStats;
import io.gitlab.torrotra.api.model.Profession;
import io.gitlab.torrotra.api.model.Rune;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Standard-Implementierung des IdentityProvider, die über die interne IMCIdentityDB Schicht
 * mit der Datenbank interagiert.
 */
public class MCIdentityProvider implements IdentityProvider  {

    /**
     * Stays null until a provider is constructed; each new construction overwrites it, so only the
     * latest provider is reachable here.
     */
    public static MCIdentityProvider instance;

    private final IMCIdentityDB database;

    /**
     * Erstellt einen neuen MCIdentityProvider.
     *
     * @param db Die zu verwendende Datenbank-Implementierung.
     */
    public MCIdentityProvider(IMCIdentityDB db) {
        // A null database throws NullPointerException here, before instance is assigned, so a
        // failed construction never replaces the previous instance.
        this.database = Objects.requireNonNull(db, "Database cannot be null");
        instance = this;
    }

    public static boolean hasDatabase() {
        // Returns false only while no provider has been constructed, since the constructor rejects
        // a null database.
        return instance != null && instance.database != null;
    }

    public CompletableFuture<Void> initializeSchema() {
        return database.initializeSchema();
    }

    public CompletableFuture<Void> createProfession(String systemCode, String displayName) {
        // Codes are stored in lower case, e.g. "Smith" becomes "smith". A null systemCode throws
        // NullPointerException immediately instead of returning a failed future.
        return database.createProfession(systemCode.toLowerCase(), displayName);
    }

    public CompletableFuture<Void> createAbility(String systemCode, String displayName, AbilityType type, boolean isGlobal) {
        return database.createAbility(systemCode.toLowerCase(), displayName, type, isGlobal);
    }

    public CompletableFuture<Collection<Profession>> getProfessions() {
        return database.getProfessions();
    }

    public CompletableFuture<Collection<Ability>> getAbilities() {
        return database.getAbilities();
    }

    public CompletableFuture<Collection<Rune>> getRunes() {
        return database.getRunes();
    }

    public CompletableFuture<Void> createIdentity(IdentityKey key, IdentityProperties properties, IdentityStats stats) {
        return database.createIdentity(key, properties, stats);
    }

    @Override
    public CompletableFuture<Optional<IdentityKey>> getIdentityKey(UUID uuid) {
        return database.getIdentityKey(uuid);
    }

    @Override
    public CompletableFuture<Optional<IdentityProperties>> getProperties(UUID identityUuid) {
        return database.getProperties(identityUuid);
    }

    @Override
    public CompletableFuture<Optional<IdentityStats>> getStats(UUID identityUuid) {
        return database.getStats(identityUuid);
    }

    @Override
    public CompletableFuture<Integer> getStat(UUID identityUuid, String statKey) {
        // Lowercased to match keys written through addStat, so "HP" and "hp" read the same stat.
        return database.getStat(identityUuid, statKey.toLowerCase());
    }

    @Override
    public CompletableFuture<Map<Integer, String>> getEquippedAbilities(UUID identityUuid) {
        return database.getEquippedAbilities(identityUuid);
    }

    public CompletableFuture<Void> setEquippedAbility(UUID identityUuid, int slot, String abilityCode) {
        // A null abilityCode is passed on unchanged rather than lowercased, which avoids a
        // NullPointerException.
        return database.setEquippedAbility(identityUuid, slot, abilityCode != null ? abilityCode.toLowerCase() : null);
    }

    @Override
    public CompletableFuture<Map<Integer, String>> getRunes(UUID identityUuid) {
        return database.getRunes(identityUuid);
    }

    public CompletableFuture<Void> setRune(UUID identityUuid, int slot, String runeCode) {
        // Same null handling as setEquippedAbility: only non-null rune codes are lowercased.
        return database.setRune(identityUuid, slot, runeCode != null ? runeCode.toLowerCase() : null);
    }

    @Override
    public CompletableFuture<Optional<UUID>> getActiveIdentity(UUID playerUuid) {
        return database.getActiveIdentity(playerUuid);
    }

    public CompletableFuture<Optional<IdentitySession>> getSession(UUID playerUuid) {
        return database.getSession(playerUuid);
    }

    public CompletableFuture<Void> setActiveIdentity(UUID playerUuid, UUID identityUuid, String contentKey) {
        // If the database write fails, thenCompose is skipped and the cache is left as it was.
        return database.setActiveIdentity(playerUuid, identityUuid, contentKey)
                .thenCompose(v -> {
                    // A null identity means the database has cleared the active identity, so the
                    // player's cached session is removed and nothing is loaded.
                    if (identityUuid == null) {
                        MCIdentityManager.removeSession(playerUuid);
                        return CompletableFuture.completedFuture(null);
                    }
                    // Sobald wir die UUID in der DB gesetzt haben, laden wir alles vollständig aus der DB
                    // in unser RAM-Modell (Cache!)
                    return loadSessionToRam(playerUuid, identityUuid);
                });
    }

    @Override
    public CompletableFuture<Void> logAction(UUID playerUuid, UUID identityUuid, ActionType actionType) {
        return database.logAction(playerUuid, identityUuid, actionType);
    }

    @Override
    public CompletableFuture<Void> updateProperties(UUID identityUuid, IdentityProperties properties) {
        // Erst in DB persistieren, dann RAM live updaten
        return database.updateProperties(identityUuid, properties)
                .thenAccept(v -> MCIdentityManager.getSessionByIdentity(identityUuid)
                    .ifPresent(session -> MCIdentityManager.updateProperties(session.playerUuid(), properties)));
    }

    /**
     * Same order as updateProperties: the cache changes only after the database write succeeds,
     * and only if the identity is currently active. getSessionByIdentity scans every cached
     * session to find it.
     */
    public CompletableFuture<Void> updateStats(UUID identityUuid, IdentityStats stats) {
        // Erst in DB persistieren, dann RAM live updaten
        return database.updateStats(identityUuid, stats)
                .thenAccept(v -> MCIdentityManager.getSessionByIdentity(identityUuid)
                    .ifPresent(session -> MCIdentityManager.updateStats(session.playerUuid(), stats)));
    }

    /**
     * Lädt vollständige Daten einer gewählten Identität aus der DB in den Arbeitsspeicher.
     * Fehlt Schlüssel, Eigenschaften oder Stats, wird nichts gecacht.
     *
     * @param playerUuid Minecraft UUID
     * @param identityUuid Aktiv gewählte UUID
     * @return Ein CompletableFuture, das den kompletten Ladeversuch abbildet.
     */
    public CompletableFuture<Void> loadSessionToRam(UUID playerUuid, UUID identityUuid) {
        // Reads run one after another: key, then properties, then stats. Each step starts only
        // after the previous one returned a value.
        return getIdentityKey(identityUuid).thenCompose(optKey -> {
            // An empty result ends the chain with a completed future and caches nothing. Any
            // session already cached for this player is not removed.
            if (optKey.isEmpty()) return CompletableFuture.completedFuture(null);
            IdentityKey key = optKey.get();

            return getProperties(identityUuid).thenCompose(optProps -> {
                if (optProps.isEmpty()) return CompletableFuture.completedFuture(null);
                IdentityProperties props = optProps.get();

                return getStats(identityUuid).thenAccept(optStats -> {
                    if (optStats.isPresent()) {
                        IdentityStats stats = optStats.get();
                        // put replaces any earlier session for the same player, so switching
                        // identities overwrites the cached entry.
                        MCIdentityManager.cacheSession(
                                new ActiveIdentitySession(playerUuid, identityUuid, key, props, stats)
                        );
                    }
                });
            });
        });
    }

    @Override
    public CompletableFuture<Void> addStat(UUID identityUuid, String statKey, int amount) {
        // Uses the same lowercasing as getStat, so increments and reads hit the same key.
        return database.addStat(identityUuid, statKey.toLowerCase(), amount);
    }

    /**
     * Gibt alle Ressourcen der Datenbank frei.
     */
    public void shutdown() {
        // The static instance is not cleared here, so hasDatabase still returns true after
        // shutdown.
        if (database != null) {
            database.shutdown();
        }
    }

}
