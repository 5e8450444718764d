package io.gitlab.torrotra.api.model;

import java.util.UUID;

/**
 * Represents the identity key (unique ID and base profession).
 */
public interface IdentityKey {

    /**
     * Gets the unique UUID of the identity.
     *
     * @return the unique ID
     */
    UUID getUniqueId();

    /**
     * Gets the base profession system code.
     *
     * @return the profession code
     */
    String getProfessionCode();
}
