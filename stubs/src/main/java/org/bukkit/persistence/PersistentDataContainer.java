// Stand-in for the Bukkit API's PersistentDataContainer: custom values kept on an entity or item
// under namespaced keys.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/** Values stored under namespaced keys, each with its data type. */
public interface PersistentDataContainer {

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** The value under the key, or null when there is none. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    /** True when any value is stored under the key. */
    boolean has(NamespacedKey key);

    void remove(NamespacedKey key);
}
