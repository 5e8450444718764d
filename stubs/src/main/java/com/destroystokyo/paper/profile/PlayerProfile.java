// Stand-in for the Paper/Folia server API: a game profile with its properties (such as a head's texture).
package com.destroystokyo.paper.profile;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Paper declares PlayerProfile as an interface obtained from Bukkit.createProfile; this stub is a
 * concrete class with a public constructor.
 */
public class PlayerProfile implements Cloneable {
    private final UUID id;
    private Set<ProfileProperty> properties = new LinkedHashSet<>();

    public PlayerProfile(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public Set<ProfileProperty> getProperties() {
        return properties;
    }

    /** Replaces a property of the same name. */
    public void setProperty(ProfileProperty property) {
        properties.removeIf(p -> p.getName().equals(property.getName()));
        properties.add(property);
    }

    @Override
    public PlayerProfile clone() {
        try {
            PlayerProfile copy = (PlayerProfile) super.clone();
            copy.properties = new LinkedHashSet<>(properties);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PlayerProfile that && id.equals(that.id) && properties.equals(that.properties);
    }

    @Override
    public int hashCode() {
        return id.hashCode() * 31 + properties.hashCode();
    }
}
