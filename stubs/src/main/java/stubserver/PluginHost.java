// Stand-in for a server's plug-in loading: the plug-in's class loader, plugin.yml, its commands
// and permissions, and turning it on and off.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.yaml.snakeyaml.Yaml;

/** Loads the one plug-in, holds its commands and permissions, and enables and disables it. */
final class PluginHost {
    private final StubServer server;
    /** A jar, a classes folder, or null for the caller's own class path. */
    private final Path source;
    JavaPlugin plugin;
    PluginDescriptionFile description;
    /** Commands by lower-case name and alias. */
    private final Map<String, PluginCommand> commands = new HashMap<>();
    /** plugin.yml permissions: name to its default and children. */
    private final Map<String, Perm> permissions = new HashMap<>();

    private record Perm(String byDefault, Map<String, Boolean> children) {}

    PluginHost(StubServer server, Path source) {
        this.server = server;
        this.source = source == null ? null : source.toAbsolutePath();
    }

    /** Makes a fresh class loader and plug-in instance from the source, and calls onLoad. */
    void load() {
        ClassLoader loader;
        File file;
        URL yml;
        try {
            if (source != null) {
                if (!Files.exists(source)) throw new IllegalArgumentException("No plug-in at " + source);
                PluginLoader own = new PluginLoader(new URL[] {source.toUri().toURL()},
                        StubServer.class.getClassLoader(), server.spigot);
                loader = own;
                file = source.toFile();
                yml = own.findResource("plugin.yml");
            } else {
                loader = Thread.currentThread().getContextClassLoader();
                yml = loader.getResource("plugin.yml");
                file = null;
            }
            if (yml == null) throw new IllegalArgumentException("No plugin.yml in " + (source == null ? "the class path" : source));
            byte[] text;
            try (InputStream in = yml.openStream()) {
                text = in.readAllBytes();
            }
            description = new PluginDescriptionFile(new ByteArrayInputStream(text));
            Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
            if (file == null) file = new File(main.getProtectionDomain().getCodeSource().getLocation().toURI());
            // A server runs plug-ins from jars in plugins/, and the plug-in reads its own jar, so a
            // classes folder is installed there as one.
            if (file.isDirectory()) file = jar(file.toPath(), server.root.resolve("plugins").resolve(description.getName() + ".jar"));
            File dataFolder = server.root.resolve("plugins").resolve(description.getName()).toFile();
            plugin = JavaPluginLoader.create(main, server, description, dataFolder, file, loader);
            readPermissions(new String(text, StandardCharsets.UTF_8));
            registerCommands();
        } catch (IOException | ReflectiveOperationException | InvalidDescriptionException | URISyntaxException e) {
            throw new IllegalStateException("Could not load the plug-in " + (source == null ? "from the class path" : source) + ": " + e, e);
        }
        server.print("[" + description.getName() + "] Loading " + description.getFullName());
        plugin.onLoad();
    }

    /** Calls onEnable; a plug-in that throws is disabled again, as a server does. */
    void enable() {
        server.print("[" + description.getName() + "] Enabling " + description.getFullName());
        try {
            JavaPluginLoader.enablePlugin(plugin);
        } catch (Throwable e) {
            server.print("Error occurred while enabling " + description.getFullName() + " (Is it up to date?)\n" + StubServer.trace(e));
            disable();
        }
    }

    /** Calls onDisable, then cancels the plug-in's tasks and drops its listeners. */
    void disable() {
        if (plugin == null || !plugin.isEnabled()) return;
        server.print("[" + description.getName() + "] Disabling " + description.getFullName());
        try {
            JavaPluginLoader.disablePlugin(plugin);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + description.getFullName(), e);
        }
        server.scheduler.cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    private static File jar(Path folder, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(to));
             java.util.stream.Stream<Path> walk = Files.walk(folder)) {
            for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new java.util.zip.ZipEntry(folder.relativize(f).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return to.toFile();
    }

    PluginCommand command(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    private void registerCommands() {
        commands.clear();
        for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
            PluginCommand cmd = new PluginCommand(e.getKey(), plugin);
            Map<String, Object> settings = e.getValue();
            if (settings.get("description") != null) cmd.setDescription(String.valueOf(settings.get("description")));
            if (settings.get("usage") != null) cmd.setUsage(String.valueOf(settings.get("usage")));
            if (settings.get("permission") != null) cmd.setPermission(String.valueOf(settings.get("permission")));
            Object aliases = settings.get("aliases");
            List<String> names = aliases instanceof List<?> l ? l.stream().map(String::valueOf).toList()
                    : aliases != null ? List.of(String.valueOf(aliases)) : List.of();
            cmd.setAliases(names);
            commands.put(e.getKey().toLowerCase(Locale.ROOT), cmd);
            // The "plugin:command" form always reaches the plug-in's own command.
            commands.put(description.getName().toLowerCase(Locale.ROOT) + ":" + e.getKey().toLowerCase(Locale.ROOT), cmd);
            for (String alias : names) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), cmd);
        }
    }

    private void readPermissions(String yml) {
        permissions.clear();
        Map<String, Object> map = new Yaml().load(yml);
        if (!(map.get("permissions") instanceof Map<?, ?> perms)) return;
        for (Map.Entry<?, ?> e : perms.entrySet()) {
            Map<?, ?> settings = e.getValue() instanceof Map<?, ?> m ? m : Map.of();
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (settings.get("children") instanceof Map<?, ?> c) {
                for (Map.Entry<?, ?> child : c.entrySet()) children.put(String.valueOf(child.getKey()), Boolean.TRUE.equals(child.getValue()));
            }
            // Bukkit's default for a permission that names none is op.
            Object byDefault = settings.get("default");
            permissions.put(String.valueOf(e.getKey()), new Perm(byDefault == null ? "op" : String.valueOf(byDefault), children));
        }
    }

    /**
     * Whether a sender has a permission, as Bukkit works it out: plugin.yml defaults that apply
     * to an operator or not, then the sender's own grants, each with its children; a permission
     * nobody declared belongs to operators.
     */
    boolean hasPermission(boolean op, Map<String, Boolean> grants, String name) {
        Map<String, Boolean> effective = new HashMap<>();
        for (Map.Entry<String, Perm> e : permissions.entrySet()) {
            if (applies(e.getValue().byDefault, op)) set(effective, e.getKey(), true, 0);
        }
        for (Map.Entry<String, Boolean> g : grants.entrySet()) set(effective, g.getKey(), g.getValue(), 0);
        Boolean value = effective.get(name);
        if (value != null) return value;
        Perm declared = permissions.get(name);
        return declared != null ? applies(declared.byDefault, op) : op;
    }

    private void set(Map<String, Boolean> into, String name, boolean value, int depth) {
        into.put(name, value);
        Perm p = permissions.get(name);
        if (p == null || depth > 16) return;
        // A child set to false is the opposite of its parent, as in Bukkit.
        for (Map.Entry<String, Boolean> child : p.children.entrySet()) set(into, child.getKey(), child.getValue() == value, depth + 1);
    }

    private static boolean applies(String byDefault, boolean op) {
        return switch (byDefault.toLowerCase(Locale.ROOT).replace(" ", "").replace("-", "")) {
            case "true", "t", "yes" -> true;
            case "op", "isop", "operator", "admin" -> op;
            case "notop", "!op", "nonop", "!operator", "notoperator" -> !op;
            default -> false;
        };
    }

    /**
     * The plug-in's class loader: its own classes first, the server API from the server; with
     * {@code hidePaper}, Paper's packages are not there at all, as on Spigot.
     */
    private static final class PluginLoader extends URLClassLoader {
        private static final String[] SHARED = {"java.", "javax.", "jdk.", "sun.", "org.bukkit.", "com.destroystokyo.",
                "io.papermc.", "net.kyori.", "net.md_5.", "org.joml.", "com.google.gson.", "org.yaml.", "org.jetbrains.",
                "org.intellij.", "stubserver."};
        private final boolean hidePaper;

        PluginLoader(URL[] urls, ClassLoader parent, boolean hidePaper) {
            super(urls, parent);
            this.hidePaper = hidePaper;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (hidePaper && (name.startsWith("com.destroystokyo.paper.") || name.startsWith("io.papermc.paper."))) {
                throw new ClassNotFoundException(name);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                // Own classes first, so a plug-in also on the caller's class path still gets its own copy.
                if (c == null && !shared(name)) {
                    try {
                        c = findClass(name);
                    } catch (ClassNotFoundException ignored) {
                        // Not in the plug-in: the server's.
                    }
                }
                if (c == null) c = super.loadClass(name, false);
                if (resolve) resolveClass(c);
                return c;
            }
        }

        @Override
        public URL getResource(String name) {
            URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }

        private static boolean shared(String name) {
            for (String prefix : SHARED) if (name.startsWith(prefix)) return true;
            return false;
        }
    }
}
