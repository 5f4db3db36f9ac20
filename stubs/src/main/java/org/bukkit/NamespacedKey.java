// Stand-in for the game server API (org.bukkit): a "namespace:key" identifier.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements Comparable<NamespacedKey> {
    public static final String MINECRAFT = "minecraft";
    public static final String BUKKIT = "bukkit";

    private static final Pattern VALID_NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern VALID_KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !VALID_NAMESPACE.matcher(namespace).matches())
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        if (key == null || !VALID_KEY.matcher(key).matches())
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        // No length check here, unlike the server API, which also rejects a key whose
        // "namespace:key" form is 256 characters or longer.
        this.namespace = namespace;
        this.key = key;
    }

    /** A key in the plug-in's namespace (its name in lower case). */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    public String asString() {
        return namespace + ":" + key;
    }

    @Override
    public int hashCode() {
        return 47 * (5 * 47 + namespace.hashCode()) + key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NamespacedKey))
            return false;
        NamespacedKey other = (NamespacedKey) obj;
        return namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public String toString() {
        return asString();
    }

    @Override
    public int compareTo(NamespacedKey o) {
        return asString().compareTo(o.asString());
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Parses "ns:key" or "key" (then in {@code defaultNamespace}, or minecraft); null when invalid. */
    public static NamespacedKey fromString(String string, Plugin defaultNamespace) {
        // A null or empty string gives null in this stub, unlike the server API, which throws
        // IllegalArgumentException.
        if (string == null || string.isEmpty())
            return null;
        String[] parts = string.split(":", 3);
        if (parts.length > 2)
            return null;
        String key = parts.length == 2 ? parts[1] : parts[0];
        if (!VALID_KEY.matcher(key).matches())
            return null;
        if (parts.length == 1)
            return defaultNamespace != null ? new NamespacedKey(defaultNamespace, key) : minecraft(key);
        String ns = parts[0];
        if (ns.isEmpty())
            return defaultNamespace != null ? new NamespacedKey(defaultNamespace, key) : minecraft(key);
        if (!VALID_NAMESPACE.matcher(ns).matches())
            return null;
        return new NamespacedKey(ns, key);
    }

    public static NamespacedKey fromString(String key) {
        return fromString(key, null);
    }
}
