package io.gitlab.torrotra.api.model;

import java.util.UUID;

/**
 * Represents a player's current identity session.
 */
public interface IdentitySession {

    /**
     * Get the player unique ID.
     *
     * @return player uuid
     */
    UUID getPlayerUniqueId();

    /**
     * Gets the active identity ID.
     *
     * @return identity uuid
     */
    UUID getIdentityUniqueId();

    /**
     * Gets the content key.
     *
     * @return content key
     */
    String getContentKey();
}
