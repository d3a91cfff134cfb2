// Stand-in for the Bukkit API's ConsoleCommandSender.
package org.bukkit.command;

/** The server console. */
public interface ConsoleCommandSender extends CommandSender {}
