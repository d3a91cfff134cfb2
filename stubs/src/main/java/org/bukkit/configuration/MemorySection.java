// Stand-in for the Bukkit API's MemorySection: the in-memory ConfigurationSection, values in a
// LinkedHashMap (so saving keeps the file's order) and nested sections as further MemorySections.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A configuration section held in memory. A getter given a default returns it for a missing
 * value, as in Bukkit; {@link #getList(String)} and {@link #getConfigurationSection(String)},
 * given none, fall back to the root configuration's defaults at the same full path.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    /** This section's path from the root, "" for the root itself; used to find its defaults. */
    private final String fullPath;

    /** The root section; only a {@link Configuration} can be one. */
    protected MemorySection() {
        this.root = (Configuration) this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String path) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? path : parent.fullPath + "." + path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String k : getKeys(deep)) values.put(k, get(k, null));
        return values;
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection s = holder(path, false);
        Object value = s == null ? null : s.map.get(last(path));
        return value != null ? value : def;
    }

    @Override
    public void set(String path, Object value) {
        // Removing from a section that does not exist leaves the tree as it is.
        MemorySection s = holder(path, value != null);
        if (s == null) return;
        if (value == null) s.map.remove(last(path));
        else s.map.put(last(path), value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection s = holder(path, true);
        MemorySection section = new MemorySection(s, last(path));
        s.map.put(last(path), section);
        return section;
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path, defaultValue(path)) instanceof List<?> l ? l : null;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof Number n) {
                out.add(n.intValue());
            } else if (o instanceof String s) {
                // Bukkit reads "12" as 12 and skips strings that are not numbers.
                try {
                    out.add(Integer.valueOf(s));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection s ? s : null;
        // As in Bukkit: a section only the defaults have comes back as a new, empty section here.
        return defaultValue(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    /** The defaults' value at this section's path plus the given one, or null. */
    private Object defaultValue(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path, null);
    }

    /**
     * The section holding the last key of the path, walking the keys before it; with create,
     * missing (or non-section) steps become new sections, otherwise they give null.
     */
    private MemorySection holder(String path, boolean create) {
        MemorySection s = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            String key = path.substring(start, dot);
            if (s.map.get(key) instanceof MemorySection next) {
                s = next;
            } else if (create) {
                MemorySection next = new MemorySection(s, key);
                s.map.put(key, next);
                s = next;
            } else {
                return null;
            }
            start = dot + 1;
        }
        return s;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }
}
