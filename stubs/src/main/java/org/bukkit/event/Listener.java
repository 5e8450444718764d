// Stand-in for the Paper/Folia server API.
package org.bukkit.event;

public interface Listener {
}
