package io.gitlab.torrotra.common;

import io.gitlab.torrotra.api.model.ActiveIdentitySession;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.api.model.IdentityStats;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Zentraler, plattformunabhängiger Manager für aktive Identitäten (Rollenspiel-Charaktere).
 * <p>
 * Er hält die aktiven Sessions der Spieler ("Active Identities") im Arbeitsspeicher,
 * sodass der Rest des Servers schnell darauf zugreifen kann ("Who is playing what?").
 */
public class MCIdentityManager {

    /**
     * Keyed by player UUID, so each player holds at most one cached session; lookups by identity
     * UUID have to scan all values.
     */
    private static final Map<UUID, ActiveIdentitySession> ACTIVE_SESSIONS = new ConcurrentHashMap<>();

    /**
     * Fügt eine neue Session in den Cache ein.
     *
     * @param session Die aktive Session mit allen Daten.
     */
    public static void cacheSession(ActiveIdentitySession session) {
        // Replaces any earlier session for the same player, so switching identity overwrites
        // rather than duplicates.
        ACTIVE_SESSIONS.put(session.playerUuid(), session);
    }

    /**
     * Entfernt den Spieler aus dem Cache.
     *
     * @param playerUuid UUID des Spielers.
     */
    public static void removeSession(UUID playerUuid) {
        ACTIVE_SESSIONS.remove(playerUuid);
    }

    /**
     * Holt die aktuelle Session eines Spielers.
     *
     * @param playerUuid UUID des Spielers (Minecraft UUID).
     * @return Optional mit der Session, falls für den Spieler eine Session gecacht ist.
     */
    public static Optional<ActiveIdentitySession> getSession(UUID playerUuid) {
        return Optional.ofNullable(ACTIVE_SESSIONS.get(playerUuid));
    }

    /**
     * Aktualisiert lediglich die Statistiken im Cache.
     *
     * @param playerUuid UUID des Spielers
     * @param newStats   Die neuen Stats
     */
    public static void updateStats(UUID playerUuid, IdentityStats newStats) {
        // computeIfPresent leaves players without a cached session untouched, so a stats update
        // never creates a half-filled session.
        ACTIVE_SESSIONS.computeIfPresent(playerUuid, (uuid, oldSession) ->
                new ActiveIdentitySession(
                        oldSession.playerUuid(),
                        oldSession.identityUuid(),
                        oldSession.identityKey(),
                        oldSession.properties(),
                        newStats
                )
        );
    }

    /**
     * Aktualisiert lediglich die grundlegenden Eigenschaften im Cache.
     *
     * @param playerUuid UUID des Spielers
     * @param newProperties Die neuen Eigenschaften
     */
    public static void updateProperties(UUID playerUuid, IdentityProperties newProperties) {
        // Same rule as updateStats: only an existing session is rebuilt, keeping key and stats and
        // swapping in the new properties.
        ACTIVE_SESSIONS.computeIfPresent(playerUuid, (uuid, oldSession) ->
                new ActiveIdentitySession(
                        oldSession.playerUuid(),
                        oldSession.identityUuid(),
                        oldSession.identityKey(),
                        newProperties,
                        oldSession.stats()
                )
        );
    }

    /**
     * Holt die Session basierend auf der IdentitätsUUID.
     *
     * @param identityUuid UUID der Identität (IdentityUuid)
     * @return Optional mit der Session
     */
    public static Optional<ActiveIdentitySession> getSessionByIdentity(UUID identityUuid) {
        // Linear scan over every cached session; findFirst returns whichever match comes first if
        // two players hold the same identity.
        return ACTIVE_SESSIONS.values().stream()
                .filter(session -> session.identityUuid().equals(identityUuid))
                .findFirst();
    }

    /**
     * Löscht alle gecachten Sessions.
     */
    public static void clear() {
        // Empties the whole cache for every player.
        ACTIVE_SESSIONS.clear();
    }
}
