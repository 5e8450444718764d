/*
 * Immutable snapshot that ties one player to an identity's key, properties and stats.
 */
package io.gitlab.torrotra.api.model;

import java.util.UUID;

public record ActiveIdentitySession(
    UUID playerUuid,
    UUID identityUuid,
    IdentityKey identityKey,
    IdentityProperties properties,
    IdentityStats stats
) {
}
