// Stand-in for the game server API (org.bukkit.persistence): the in-memory data container items and entities carry.
package org.bukkit.persistence;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;

/**
 * Keeps each value in its stored (primitive) form; a read with a type whose primitive class does not fit the
 * stored value is treated as absent for has() and refused by get().
 */
public class SimplePersistentDataContainer implements PersistentDataContainer, PersistentDataAdapterContext {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        values.put(key, copy(type.toPrimitive(value, this)));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        return v != null && type.getPrimitiveType().isInstance(v);
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null)
            return null;
        if (!type.getPrimitiveType().isInstance(v))
            throw new IllegalArgumentException("The value under " + key + " is a " + v.getClass().getSimpleName() + ", not a " + type.getPrimitiveType().getSimpleName());
        return type.fromPrimitive(type.getPrimitiveType().cast(copy(v)), this);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        // A stored value of another type gives the default here, whereas the server's own
        // container calls get directly and so throws IllegalArgumentException.
        C v = has(key, type) ? get(key, type) : null;
        return v != null ? v : defaultValue;
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(values.keySet()));
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public PersistentDataAdapterContext getAdapterContext() {
        return this;
    }

    @Override
    public PersistentDataContainer newPersistentDataContainer() {
        return new SimplePersistentDataContainer();
    }

    /** The raw stored values, key to primitive value. */
    public Map<NamespacedKey, Object> getRaw() {
        return Collections.unmodifiableMap(values);
    }

    /**
     * The values as plain data for saving: key text to {type, value}, where arrays become lists and nested
     * containers maps of the same form.
     */
    public Map<String, Object> toPlainMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            Object v = e.getValue();
            Map<String, Object> entry = new LinkedHashMap<>();
            if (v instanceof SimplePersistentDataContainer) {
                entry.put("type", "TAG_CONTAINER");
                entry.put("value", ((SimplePersistentDataContainer) v).toPlainMap());
            } else if (v instanceof byte[]) {
                entry.put("type", "BYTE_ARRAY");
                java.util.List<Integer> l = new java.util.ArrayList<>();
                for (byte b : (byte[]) v)
                    l.add((int) b);
                entry.put("value", l);
            } else if (v instanceof int[]) {
                entry.put("type", "INTEGER_ARRAY");
                java.util.List<Integer> l = new java.util.ArrayList<>();
                for (int i : (int[]) v)
                    l.add(i);
                entry.put("value", l);
            } else if (v instanceof long[]) {
                entry.put("type", "LONG_ARRAY");
                java.util.List<Long> l = new java.util.ArrayList<>();
                for (long i : (long[]) v)
                    l.add(i);
                entry.put("value", l);
            } else {
                entry.put("type", v.getClass().getSimpleName().toUpperCase(java.util.Locale.ROOT));
                entry.put("value", v);
            }
            result.put(e.getKey().toString(), entry);
        }
        return result;
    }

    /** Reads what {@link #toPlainMap()} wrote; entries that cannot be read are skipped. */
    public static SimplePersistentDataContainer fromPlainMap(Map<?, ?> map) {
        SimplePersistentDataContainer c = new SimplePersistentDataContainer();
        if (map == null)
            return c;
        for (Map.Entry<?, ?> e : map.entrySet()) {
            NamespacedKey key = NamespacedKey.fromString(String.valueOf(e.getKey()));
            if (key == null || !(e.getValue() instanceof Map))
                continue;
            Map<?, ?> entry = (Map<?, ?>) e.getValue();
            Object v = entry.get("value");
            String type = String.valueOf(entry.get("type"));
            Object raw = null;
            if (v instanceof Number || v instanceof String) {
                switch (type) {
                case "BYTE": raw = ((Number) v).byteValue(); break;
                case "SHORT": raw = ((Number) v).shortValue(); break;
                case "INTEGER": raw = ((Number) v).intValue(); break;
                case "LONG": raw = ((Number) v).longValue(); break;
                case "FLOAT": raw = ((Number) v).floatValue(); break;
                case "DOUBLE": raw = ((Number) v).doubleValue(); break;
                case "STRING": raw = String.valueOf(v); break;
                default: break;
                }
            } else if (v instanceof java.util.List) {
                java.util.List<?> l = (java.util.List<?>) v;
                if (type.equals("BYTE_ARRAY")) {
                    byte[] a = new byte[l.size()];
                    for (int i = 0; i < a.length; i++)
                        a[i] = ((Number) l.get(i)).byteValue();
                    raw = a;
                } else if (type.equals("INTEGER_ARRAY")) {
                    int[] a = new int[l.size()];
                    for (int i = 0; i < a.length; i++)
                        a[i] = ((Number) l.get(i)).intValue();
                    raw = a;
                } else if (type.equals("LONG_ARRAY")) {
                    long[] a = new long[l.size()];
                    for (int i = 0; i < a.length; i++)
                        a[i] = ((Number) l.get(i)).longValue();
                    raw = a;
                }
            } else if (v instanceof Map && type.equals("TAG_CONTAINER")) {
                raw = fromPlainMap((Map<?, ?>) v);
            }
            if (raw != null)
                c.values.put(key, raw);
        }
        return c;
    }

    /** A deep copy. */
    public SimplePersistentDataContainer copy() {
        SimplePersistentDataContainer c = new SimplePersistentDataContainer();
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet())
            c.values.put(e.getKey(), copy(e.getValue()));
        return c;
    }

    private static Object copy(Object v) {
        if (v instanceof byte[])
            return ((byte[]) v).clone();
        if (v instanceof int[])
            return ((int[]) v).clone();
        if (v instanceof long[])
            return ((long[]) v).clone();
        if (v instanceof SimplePersistentDataContainer)
            return ((SimplePersistentDataContainer) v).copy();
        return v;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof byte[] && b instanceof byte[])
            return Arrays.equals((byte[]) a, (byte[]) b);
        if (a instanceof int[] && b instanceof int[])
            return Arrays.equals((int[]) a, (int[]) b);
        if (a instanceof long[] && b instanceof long[])
            return Arrays.equals((long[]) a, (long[]) b);
        return Objects.equals(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimplePersistentDataContainer))
            return false;
        Map<NamespacedKey, Object> other = ((SimplePersistentDataContainer) o).values;
        if (!values.keySet().equals(other.keySet()))
            return false;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet())
            if (!same(e.getValue(), other.get(e.getKey())))
                return false;
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            Object v = e.getValue();
            int vh = v instanceof byte[] ? Arrays.hashCode((byte[]) v) : v instanceof int[] ? Arrays.hashCode((int[]) v)
                : v instanceof long[] ? Arrays.hashCode((long[]) v) : Objects.hashCode(v);
            h += e.getKey().hashCode() ^ vh;
        }
        return h;
    }
}
