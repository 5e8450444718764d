// Stand-in for the Paper/Folia server API: each event type's handler list; the plugin manager finds
// the handlers itself, so this holds nothing.
package org.bukkit.event;

public class HandlerList {
}
