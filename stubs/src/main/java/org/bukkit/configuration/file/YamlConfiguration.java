// Stand-in for the Bukkit API's YamlConfiguration: reads and writes the configuration as YAML
// through SnakeYAML, block style.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** A configuration kept as YAML text; comments are not kept. */
public class YamlConfiguration extends FileConfiguration {
    /** Bukkit's server logger is named "Minecraft"; the stand-in server's console may show it. */
    private static final Logger LOG = Logger.getLogger("Minecraft");

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        String dump = new Yaml(options).dump(plain(this));
        // An empty configuration saves as an empty file rather than "{}".
        return dump.equals("{}\n") ? "" : dump;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object top;
        try {
            // The safe constructor builds only plain maps, lists and scalars.
            top = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (top != null && !(top instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        if (top != null) copy((Map<?, ?>) top, this);
    }

    /** The file's configuration; empty when it is missing, and logged when it can't be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // As in Bukkit, a missing file is just an empty configuration.
        } catch (IOException | InvalidConfigurationException e) {
            LOG.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** The reader's configuration; empty, and logged, when it can't be read. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            LOG.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    /** Puts the map's entries into the section, nested maps as sections. */
    private static void copy(Map<?, ?> from, ConfigurationSection to) {
        for (Map.Entry<?, ?> e : from.entrySet()) {
            // YAML keys may be numbers or booleans; paths are strings.
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) copy(m, to.createSection(key));
            else to.set(key, e.getValue());
        }
    }

    /** The section as plain nested maps, which SnakeYAML can dump. */
    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        section.getValues(false).forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? plain(s) : v));
        return out;
    }
}
