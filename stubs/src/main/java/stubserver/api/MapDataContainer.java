// Stand-in for the server's persistent data storage behind the Bukkit API's
// PersistentDataContainer: the values in a map, kept in memory only.
package stubserver.api;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** A persistent data container over a map; used by the stand-in's entities and items. */
public class MapDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        // A value of another type fails here, as Bukkit refuses to read it as this one.
        return value == null ? null : type.getComplexType().cast(value);
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    /** A separate container with the same values, for copies of item meta. */
    public MapDataContainer copy() {
        MapDataContainer copy = new MapDataContainer();
        copy.values.putAll(values);
        return copy;
    }
}
