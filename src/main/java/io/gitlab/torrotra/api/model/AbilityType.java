package io.gitlab.torrotra.api.model;

/**
 * Represents the kinds of abilities.
 */
public enum AbilityType {

    /**
     * Active ability.
     */
    ACTIVE,

    /**
     * Passive ability.
     */
    PASSIVE;
}
