// Stand-in for the Bukkit API's CommandExecutor.
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {

    /** False shows the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
