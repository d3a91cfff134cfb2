// Stand-in for the Bukkit API's JavaPluginLoader: makes a plug-in's main class and turns it on
// and off.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** The server's side of making, enabling and disabling a {@link JavaPlugin}. */
public final class JavaPluginLoader {

    /** What the next JavaPlugin constructor picks up. */
    record Setup(Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader classLoader) {}

    private static Setup pending;

    private JavaPluginLoader() {}

    static synchronized Setup pending() {
        return pending;
    }

    /** Makes the plug-in's main class, which picks up these settings in its constructor. */
    public static JavaPlugin create(Class<? extends JavaPlugin> main, Server server, PluginDescriptionFile description,
                                    File dataFolder, File file, ClassLoader classLoader) throws ReflectiveOperationException {
        synchronized (JavaPluginLoader.class) {
            pending = new Setup(server, description, dataFolder, file, classLoader);
        }
        try {
            return main.getDeclaredConstructor().newInstance();
        } finally {
            synchronized (JavaPluginLoader.class) {
                pending = null;
            }
        }
    }

    public static void enablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(true);
    }

    public static void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }
}
