// Stand-in for the Bukkit API's PluginManager: listeners and events.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Registers listeners and passes events to them. */
public interface PluginManager {

    /** Registers every {@link org.bukkit.event.EventHandler} method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls the event's listeners in priority order. */
    void callEvent(Event event);

    Plugin getPlugin(String name);
}
