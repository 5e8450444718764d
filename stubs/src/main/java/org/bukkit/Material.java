// Stand-in for the Paper/Folia server API: the materials the plugin uses.
package org.bukkit;

public enum Material {
    AIR, PAPER, FLINT, PLAYER_HEAD, BLACK_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE
}
