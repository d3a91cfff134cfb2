// Stand-in for the Bukkit API's PluginCommand: a plugin.yml command with its executor and tab
// completer.
package org.bukkit.command;

import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** A command a plug-in declares in its plugin.yml. */
public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Public here (protected in Bukkit) because the stand-in server makes them from another package. */
    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + commandLabel + "' in plugin " + owningPlugin.getName()
                    + " - plugin is disabled.");
            return true;
        }
        if (!testPermission(sender)) return true;
        boolean success;
        try {
            success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        } catch (RuntimeException e) {
            owningPlugin.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + commandLabel
                    + "' in plugin " + owningPlugin.getName(), e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return true;
        }
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = null;
        if (completer != null) out = completer.onTabComplete(sender, this, alias, args);
        // Like Bukkit, an executor that also completes is asked when no completer was set.
        else if (executor instanceof TabCompleter t) out = t.onTabComplete(sender, this, alias, args);
        return out == null ? super.tabComplete(sender, alias, args) : out;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
