/*
 * Checks MCIdentityManager's static session cache. A second cacheSession for the same player
 * replaces the first and drops its identity from the identity lookup. Updates for a player with no
 * session create nothing, and updates swap only the properties or stats. removeSession clears both
 * lookups.
 */
package io.gitlab.torrotra.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.gitlab.torrotra.api.model.ActiveIdentitySession;
import io.gitlab.torrotra.api.model.IdentityKey;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.api.model.IdentityStats;

import java.lang.reflect.Proxy;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MCIdentityManagerTest {

    @Test
    void keepsOneSessionPerPlayerAndUpdatesOnlyExistingOnes() {
        // The cache is static, so it is emptied first to keep sessions from other tests out.
        MCIdentityManager.clear();
        UUID player = UUID.randomUUID();
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        IdentityKey key = stub(IdentityKey.class);
        IdentityStats stats = stub(IdentityStats.class);
        MCIdentityManager.cacheSession(new ActiveIdentitySession(player, first, key, stub(IdentityProperties.class), stats));
        MCIdentityManager.cacheSession(new ActiveIdentitySession(player, second, key, stub(IdentityProperties.class), stats));
        assertEquals(second, MCIdentityManager.getSession(player).orElseThrow().identityUuid());
        assertTrue(MCIdentityManager.getSessionByIdentity(first).isEmpty());
        assertEquals(player, MCIdentityManager.getSessionByIdentity(second).orElseThrow().playerUuid());

        UUID stranger = UUID.randomUUID();
        // This player has no cached session, so both updates must leave the cache without an entry
        // for them.
        MCIdentityManager.updateStats(stranger, stats);
        MCIdentityManager.updateProperties(stranger, stub(IdentityProperties.class));
        assertTrue(MCIdentityManager.getSession(stranger).isEmpty());

        IdentityProperties newProperties = stub(IdentityProperties.class);
        MCIdentityManager.updateProperties(player, newProperties);
        IdentityStats newStats = stub(IdentityStats.class);
        MCIdentityManager.updateStats(player, newStats);
        ActiveIdentitySession updated = MCIdentityManager.getSession(player).orElseThrow();
        assertSame(newProperties, updated.properties());
        assertSame(newStats, updated.stats());
        // The key and the identity UUID of the replacing session survive both updates unchanged.
        assertSame(key, updated.identityKey());
        assertEquals(second, updated.identityUuid());

        MCIdentityManager.removeSession(player);
        assertTrue(MCIdentityManager.getSession(player).isEmpty());
        assertTrue(MCIdentityManager.getSessionByIdentity(second).isEmpty());
    }

    private static <T> T stub(Class<T> type) {
        // Each stub is an interface proxy whose every method returns null. The test only compares
        // stubs by reference and never calls them.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null));
    }
}
