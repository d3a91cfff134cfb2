// Stand-in for the Bukkit API's HandlerList: the listeners of one event class, in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners registered for one event class. */
public class HandlerList {
    /** Every handler list made, so a listener or plug-in can be unregistered from all at once. */
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();
    /** Sorted snapshot handed to callers; rebuilt after each change. */
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() {
        ALL.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        bake();
    }

    public synchronized void unregister(Listener listener) {
        if (listeners.removeIf(r -> r.getListener() == listener)) bake();
    }

    public synchronized void unregister(Plugin plugin) {
        if (listeners.removeIf(r -> r.getPlugin() == plugin)) bake();
    }

    /** The listeners, lowest priority first; registration order within a priority. */
    public RegisteredListener[] getRegisteredListeners() {
        return baked;
    }

    private void bake() {
        // A stable sort keeps the registration order among listeners of one priority.
        List<RegisteredListener> sorted = new ArrayList<>(listeners);
        sorted.sort(Comparator.comparing(RegisteredListener::getPriority));
        baked = sorted.toArray(new RegisteredListener[0]);
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList h : ALL) h.unregister(listener);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList h : ALL) h.unregister(plugin);
    }

    /** Drops every listener of every event. */
    public static void unregisterAll() {
        for (HandlerList h : ALL) {
            synchronized (h) {
                h.listeners.clear();
                h.bake();
            }
        }
    }
}
