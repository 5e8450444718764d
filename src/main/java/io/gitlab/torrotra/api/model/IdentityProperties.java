package io.gitlab.torrotra.api.model;

/**
 * Represents properties assigned to an identity.
 */
public interface IdentityProperties {

    /**
     * Gets the current level.
     *
     * @return level number
     */
    int getLevel();

    /**
     * Gets current experience.
     *
     * @return experience points
     */
    int getExp();

    /**
     * Gets unspent stat points.
     *
     * @return unspent stat points
     */
    int getStatPoints();

    /**
     * Gets the head text.
     *
     * @return head text
     */
    String getHeadText();

    /**
     * Gets the model.
     *
     * @return model string
     */
    String getModel();
}
