// Stand-in for the game server API (org.bukkit): turns saved maps ("==": alias) back into objects.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";
    /**
     * Starts empty here, while the server API registers its own serializable types when the class
     * loads.
     */
    private static final Map<String, Class<? extends ConfigurationSerializable>> aliases = new ConcurrentHashMap<>();

    private final Class<? extends ConfigurationSerializable> clazz;

    protected ConfigurationSerialization(Class<? extends ConfigurationSerializable> clazz) {
        this.clazz = clazz;
    }

    protected Method getMethod(String name, boolean isStatic) {
        try {
            Method method = clazz.getDeclaredMethod(name, Map.class);
            if (!ConfigurationSerializable.class.isAssignableFrom(method.getReturnType()))
                return null;
            if (Modifier.isStatic(method.getModifiers()) != isStatic)
                return null;
            return method;
        } catch (NoSuchMethodException | SecurityException ex) {
            return null;
        }
    }

    protected Constructor<? extends ConfigurationSerializable> getConstructor() {
        try {
            return clazz.getConstructor(Map.class);
        } catch (NoSuchMethodException | SecurityException ex) {
            return null;
        }
    }

    public ConfigurationSerializable deserialize(Map<String, ?> args) {
        ConfigurationSerializable result = null;
        try {
            // Tries only the first way found; unlike the server API, a deserialize or valueOf that
            // fails or returns null gives null instead of falling back to the next way.
            Method method = getMethod("deserialize", true);
            if (method == null)
                method = getMethod("valueOf", true);
            if (method != null) {
                method.setAccessible(true);
                result = (ConfigurationSerializable) method.invoke(null, args);
            } else {
                Constructor<? extends ConfigurationSerializable> constructor = getConstructor();
                if (constructor != null)
                    result = constructor.newInstance(args);
            }
        } catch (Throwable ex) {
            Logger.getLogger(ConfigurationSerialization.class.getName()).log(Level.SEVERE,
                "Could not call deserialize of " + clazz + " for data " + args, ex instanceof java.lang.reflect.InvocationTargetException ? ex.getCause() : ex);
        }
        return result;
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args, Class<? extends ConfigurationSerializable> clazz) {
        return new ConfigurationSerialization(clazz).deserialize(args);
    }

    /** Reads the "==" alias of the map and builds that class from it. */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        if (!args.containsKey(SERIALIZED_TYPE_KEY))
            throw new IllegalArgumentException("Args doesn't contain type key ('" + SERIALIZED_TYPE_KEY + "')");
        // A null alias becomes its text here; the server API throws IllegalArgumentException for
        // it.
        String alias = String.valueOf(args.get(SERIALIZED_TYPE_KEY));
        Class<? extends ConfigurationSerializable> clazz = getClassByAlias(alias);
        if (clazz == null)
            throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
        return new ConfigurationSerialization(clazz).deserialize(args);
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz) {
        registerClass(clazz, getAlias(clazz));
        registerClass(clazz, clazz.getName());
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias) {
        aliases.put(alias, clazz);
    }

    public static void unregisterClass(String alias) {
        aliases.remove(alias);
    }

    public static void unregisterClass(Class<? extends ConfigurationSerializable> clazz) {
        aliases.values().removeIf(c -> c.equals(clazz));
    }

    /** The registered class, else the class of that name when it is serializable. */
    @SuppressWarnings("unchecked")
    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
        // Unlike the server API, which checks only registered aliases, this stub also loads a
        // serializable class by name.
        Class<? extends ConfigurationSerializable> clazz = aliases.get(alias);
        if (clazz != null)
            return clazz;
        try {
            Class<?> c = Class.forName(alias);
            if (ConfigurationSerializable.class.isAssignableFrom(c))
                return (Class<? extends ConfigurationSerializable>) c;
        } catch (ClassNotFoundException | LinkageError ex) {
        }
        return null;
    }

    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        SerializableAs alias = clazz.getAnnotation(SerializableAs.class);
        if (alias != null && alias.value() != null)
            return alias.value();
        return clazz.getName();
    }
}
