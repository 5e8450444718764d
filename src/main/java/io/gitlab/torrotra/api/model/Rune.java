package io.gitlab.torrotra.api.model;

/**
 * Represents an equippable rune.
 */
public interface Rune {

    /**
     * Gets the unique string code of this rune.
     *
     * @return the system code.
     */
    String getSystemCode();

    /**
     * Gets the display name of the rune.
     *
     * @return display name string.
     */
    String getDisplayName();
}
