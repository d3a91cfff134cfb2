// Stand-in for the Bukkit API's GameMode.
package org.bukkit;

/** A player's game mode. */
public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
