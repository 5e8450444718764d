// Stand-in for the Paper/Folia server API.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
