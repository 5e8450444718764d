package io.gitlab.torrotra.api.model;

/**
 * Represents identity action events.
 */
public enum ActionType {

    /**
     * Equipping.
     */
    EQUIP,

    /**
     * Unequipping.
     */
    UNEQUIP,

    /**
     * Death dropped.
     */
    DEATH_DROP,

    /**
     * Admin removed.
     */
    ADMIN_REMOVE;
}
