// Stand-in for the Paper/Folia server API: a named profile property.
package com.destroystokyo.paper.profile;

/**
 * No signature, unlike Paper's ProfileProperty.
 */
public record ProfileProperty(String name, String value) {
    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
