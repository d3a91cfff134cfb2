// Stand-in for the Bukkit API's TabCompleter.
package org.bukkit.command;

import java.util.List;

/** Suggests the next argument of a command. */
public interface TabCompleter {

    /** The suggestions for the last argument; null for the server's default (player names). */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
