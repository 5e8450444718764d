package io.gitlab.torrotra.api.model;

/**
 * Represents a system profession.
 */
public interface Profession {

    /**
     * Gets the unique string code of this profession.
     *
     * @return the system code.
     */
    String getSystemCode();

    /**
     * Gets the human-readable display name of this profession.
     *
     * @return display name string.
     */
    String getDisplayName();
}
