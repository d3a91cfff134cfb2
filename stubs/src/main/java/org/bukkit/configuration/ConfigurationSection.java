// Stand-in for the Bukkit API's ConfigurationSection: a tree of values addressed by '.'-separated
// paths; only the members the plug-in and the stand-in server call.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section of a configuration: values and nested sections under '.'-separated paths. */
public interface ConfigurationSection {

    /** The keys of this section; with deep, also the paths of everything below it. */
    Set<String> getKeys(boolean deep);

    /** The values of {@link #getKeys(boolean)}, by key; saving walks the tree with it. */
    Map<String, Object> getValues(boolean deep);

    /** The value at the path, else def. */
    Object get(String path, Object def);

    /** Sets the value at the path, creating sections on the way; null removes it. */
    void set(String path, Object value);

    /** Makes an empty section at the path, replacing what was there. */
    ConfigurationSection createSection(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    /** The list at the path, else the configuration's default list, else null. */
    List<?> getList(String path);

    /** The list at the path with its numbers (and numeric strings) as integers; empty if none. */
    List<Integer> getIntegerList(String path);

    /** The section at the path, or null when the value there is not a section. */
    ConfigurationSection getConfigurationSection(String path);
}
