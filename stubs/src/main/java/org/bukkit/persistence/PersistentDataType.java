// Stand-in for the Paper/Folia server API: the type of a persistent value.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = () -> String.class;

    /**
     * Unlike Paper's, no primitive conversion.
     */
    Class<C> getComplexType();
}
