// Stand-in for the Bukkit API's NamespacedKey: a "namespace:key" identifier, checked as Bukkit
// checks it.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

/** An identifier made of a namespace and a key, written "namespace:key". */
public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    /** Bukkit allows only [a-z0-9._-] in the namespace and [a-z0-9/._-] in the key. */
    public NamespacedKey(String namespace, String key) {
        if (!namespace.matches("[a-z0-9._-]+")) throw new IllegalArgumentException("Invalid namespace: " + namespace);
        if (!key.matches("[a-z0-9/._-]+")) throw new IllegalArgumentException("Invalid key: " + key);
        this.namespace = namespace;
        this.key = key;
    }

    /** A key in the plugin's namespace, its name in lower case. */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    /**
     * Reads "namespace:key", or "key" in the minecraft namespace; null when the text is not a
     * valid key.
     */
    public static NamespacedKey fromString(String string) {
        String[] parts = string.split(":", -1);
        if (parts.length > 2) return null;
        String namespace = parts.length == 2 && !parts[0].isEmpty() ? parts[0] : MINECRAFT;
        try {
            return new NamespacedKey(namespace, parts[parts.length - 1]);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
