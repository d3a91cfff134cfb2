// Stand-in for the Bukkit API's PluginDescriptionFile: name, version, main class and commands
// read from plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** What plugin.yml says about a plug-in. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands;

    /** Reads plugin.yml; name, version and main are required. */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<String, Object> map;
        try {
            map = new Yaml().load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        if (map == null) throw new InvalidDescriptionException(null, "plugin.yml is empty");
        name = required(map, "name");
        version = required(map, "version");
        main = required(map, "main");
        Map<String, Map<String, Object>> cmds = new LinkedHashMap<>();
        Object raw = map.get("commands");
        if (raw instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) {
                cmds.put(String.valueOf(e.getKey()),
                        e.getValue() instanceof Map<?, ?> v ? (Map<String, Object>) v : Map.of());
            }
        }
        commands = cmds;
    }

    private static String required(Map<String, Object> map, String key) throws InvalidDescriptionException {
        Object v = map.get(key);
        if (v == null) throw new InvalidDescriptionException(null, key + " is not defined");
        return String.valueOf(v);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Name and version, as "3DEngine v1.0.0". */
    public String getFullName() {
        return name + " v" + version;
    }

    /** Each command's name with its settings (description, usage, aliases, permission). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
