// Stand-in for a server's plug-in manager: @EventHandler methods registered in each event's
// HandlerList and called in priority order.
package stubserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;

/** Registers listeners and calls events, as Bukkit's plug-in manager does. */
final class StubPluginManager implements PluginManager {
    private final StubServer server;

    StubPluginManager(StubServer server) {
        this.server = server;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler handler = m.getAnnotation(EventHandler.class);
            if (handler == null || m.isBridge() || m.isSynthetic()) continue;
            Class<?> param = m.getParameterCount() == 1 ? m.getParameterTypes()[0] : null;
            if (param == null || !Event.class.isAssignableFrom(param)) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> type = param.asSubclass(Event.class);
            // Anonymous and package-private listener classes are called too.
            m.setAccessible(true);
            handlerList(type).register(new RegisteredListener(listener, (l, event) -> {
                // A handler list is shared with subclasses' events; each method only gets its own type.
                if (!type.isInstance(event)) return;
                try {
                    m.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ex ? ex : new RuntimeException(e.getCause());
                }
            }, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /** The HandlerList from the nearest class, the event's own or a superclass, that declares getHandlerList(). */
    private static HandlerList handlerList(Class<? extends Event> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method get = c.getDeclaredMethod("getHandlerList");
                if (!Modifier.isStatic(get.getModifiers())) break;
                get.setAccessible(true);
                return (HandlerList) get.invoke(null);
            } catch (NoSuchMethodException e) {
                // Look further up.
            } catch (ReflectiveOperationException e) {
                throw new IllegalPluginAccessException("Can't get the handler list of " + type.getName() + ": " + e);
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    @Override
    public void callEvent(Event event) {
        // As on a server, a synchronous event may only be fired on the server thread.
        if (!event.isAsynchronous() && !server.isServerThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener r : event.getHandlers().getRegisteredListeners()) {
            if (!r.getPlugin().isEnabled()) continue;
            try {
                r.callEvent(event);
            } catch (Throwable e) {
                r.getPlugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + r.getPlugin().getDescription().getFullName(), e);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        Plugin p = server.host.plugin;
        return p != null && p.getName().equalsIgnoreCase(name) ? p : null;
    }
}
