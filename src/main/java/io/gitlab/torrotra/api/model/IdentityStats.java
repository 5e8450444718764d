package io.gitlab.torrotra.api.model;

/**
 * Represents base stats assigned to an identity.
 */
public interface IdentityStats {

    /**
     * Gets the energy value.
     *
     * @return energy
     */
    int getEnergy();

    /**
     * Gets the health value.
     *
     * @return health
     */
    int getHealth();

    /**
     * Gets the strength value.
     *
     * @return strength
     */
    int getStrength();

    /**
     * Gets the defense value.
     *
     * @return defense
     */
    int getDefense();

    /**
     * Gets the wisdom value.
     *
     * @return wisdom
     */
    int getWisdom();

    /**
     * Gets the luck value.
     *
     * @return luck
     */
    int getLuck();

    /**
     * Gets the agility value.
     *
     * @return agility
     */
    int getAgility();

    /**
     * Gets the resilience value.
     *
     * @return resilience
     */
    int getResilience();
}
