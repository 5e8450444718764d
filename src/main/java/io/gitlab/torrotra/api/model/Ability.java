package io.gitlab.torrotra.api.model;

/**
 * Represents an ability that can be equipped.
 */
public interface Ability {

    /**
     * Gets the unique string code of this ability.
     *
     * @return the system code.
     */
    String getSystemCode();

    /**
     * Gets the display name of the ability.
     *
     * @return display name string.
     */
    String getDisplayName();

    /**
     * Gets the ability type.
     *
     * @return the type of the ability.
     */
    AbilityType getAbilityType();

    /**
     * Checks if this ability is global.
     *
     * @return true if global.
     */
    boolean isGlobal();
}
