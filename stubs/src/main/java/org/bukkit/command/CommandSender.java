// Stand-in for the Paper/Folia server API: whoever runs a command (a player or the console).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    boolean hasPermission(String name);
}
