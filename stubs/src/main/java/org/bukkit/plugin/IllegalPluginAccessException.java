// Stand-in for the Bukkit API's IllegalPluginAccessException.
package org.bukkit.plugin;

/** A disabled plug-in tried to schedule a task or register a listener. */
public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String msg) {
        super(msg);
    }
}
