// Stand-in for the game server API (org.bukkit): a configuration section held in memory.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Values by key, in insertion order; a path "a.b.c" walks through sub-sections. A value not set
 * here falls back to the root's defaults at the same path.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, SectionPathData> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** For the root configuration only. */
    protected MemorySection() {
        if (!(this instanceof Configuration))
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        this.path = "";
        this.fullPath = "";
        this.parent = null;
        this.root = (Configuration) this;
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        if (parent == null)
            throw new IllegalArgumentException("Parent cannot be null");
        if (path == null)
            throw new IllegalArgumentException("Path cannot be null");
        this.path = path;
        this.parent = parent;
        this.root = parent.getRoot();
        if (root == null)
            throw new IllegalArgumentException("Path cannot be orphaned");
        this.fullPath = createPath(parent, path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        Configuration root = getRoot();
        if (root != null && root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null)
                result.addAll(defaults.getKeys(deep));
        }
        mapChildrenKeys(result, this, deep);
        return result;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        Configuration root = getRoot();
        if (root != null && root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null)
                result.putAll(defaults.getValues(deep));
        }
        mapChildrenValues(result, this, deep);
        return result;
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        Configuration root = getRoot();
        if (root == null)
            return false;
        if (root.options().copyDefaults())
            return contains(path);
        return get(path, null) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public void addDefault(String path, Object value) {
        Configuration root = getRoot();
        if (root == null)
            throw new IllegalStateException("Cannot add default without root");
        if (root == this)
            throw new UnsupportedOperationException("Unsupported addDefault(String, Object) implementation");
        root.addDefault(createPath(this, path), value);
    }

    @Override
    public ConfigurationSection getDefaultSection() {
        Configuration root = getRoot();
        Configuration defaults = root == null ? null : root.getDefaults();
        if (defaults != null && defaults.isConfigurationSection(getCurrentPath()))
            return defaults.getConfigurationSection(getCurrentPath());
        return null;
    }

    @Override
    public void set(String path, Object value) {
        if (path == null || path.isEmpty())
            throw new IllegalArgumentException("Cannot set to an empty path");
        char separator = separator();
        int i1 = -1, i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(separator, i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            ConfigurationSection subSection = section.getConfigurationSection(node);
            if (subSection == null) {
                if (value == null)
                    return;
                section = section.createSection(node);
            } else
                section = subSection;
        }
        String key = path.substring(i2);
        if (section == this) {
            if (value == null)
                map.remove(key);
            else {
                SectionPathData entry = map.get(key);
                if (entry == null)
                    map.put(key, new SectionPathData(value));
                else
                    entry.setData(value);
            }
        } else
            section.set(key, value);
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path == null)
            throw new IllegalArgumentException("Path cannot be null");
        if (path.isEmpty())
            return this;
        char separator = separator();
        int i1 = -1, i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(separator, i2 = i1 + 1)) != -1) {
            String currentPath = path.substring(i2, i1);
            if (!section.contains(currentPath, true))
                return def;
            section = section.getConfigurationSection(currentPath);
            if (section == null)
                return def;
        }
        String key = path.substring(i2);
        if (section == this) {
            SectionPathData result = map.get(key);
            return result == null ? def : result.getData();
        }
        return section.get(key, def);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        if (path == null || path.isEmpty())
            throw new IllegalArgumentException("Cannot create section at empty path");
        char separator = separator();
        int i1 = -1, i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(separator, i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            ConfigurationSection subSection = section.getConfigurationSection(node);
            section = subSection == null ? section.createSection(node) : subSection;
        }
        String key = path.substring(i2);
        if (section == this) {
            ConfigurationSection result = new MemorySection(this, key);
            map.put(key, new SectionPathData(result));
            return result;
        }
        return section.createSection(key);
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getValue() instanceof Map)
                section.createSection(entry.getKey().toString(), (Map<?, ?>) entry.getValue());
            else
                section.set(entry.getKey().toString(), entry.getValue());
        }
        return section;
    }

    // Primitives

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number ? ((Number) def).intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object val = get(path, def);
        if (val instanceof Number)
            return ((Number) val).intValue();
        // Unlike Bukkit, which gives def for any value that is not a Number, this stub also parses
        // strings: " 42 " gives 42, "2.9" fails integer parsing and is truncated through Double to
        // 2, and "abc" gives def.
        if (val instanceof String) {
            try {
                return Integer.parseInt(((String) val).trim());
            } catch (NumberFormatException ex) {
                try {
                    return (int) Double.parseDouble(((String) val).trim());
                } catch (NumberFormatException ex2) {
                    return def;
                }
            }
        }
        return def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean ? (Boolean) def : false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object val = get(path, def);
        if (val instanceof Boolean)
            return (Boolean) val;
        // Bukkit gives def unless the value is a Boolean. This stub also accepts the strings true
        // and false in any case after trimming, so " TRUE " gives true and "yes" gives def.
        if (val instanceof String) {
            String s = ((String) val).trim();
            if (s.equalsIgnoreCase("true"))
                return true;
            if (s.equalsIgnoreCase("false"))
                return false;
        }
        return def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number ? ((Number) def).doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        Object val = get(path, def);
        if (val instanceof Number)
            return ((Number) val).doubleValue();
        // Bukkit converts only Number values. Here a numeric string such as "1.5" is parsed to
        // 1.5, and a string that cannot be parsed gives def.
        if (val instanceof String) {
            try {
                return Double.parseDouble(((String) val).trim());
            } catch (NumberFormatException ex) {
                return def;
            }
        }
        return def;
    }

    @Override
    public boolean isDouble(String path) {
        return get(path) instanceof Double;
    }

    @Override
    public long getLong(String path) {
        Object def = getDefault(path);
        return getLong(path, def instanceof Number ? ((Number) def).longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        Object val = get(path, def);
        if (val instanceof Number)
            return ((Number) val).longValue();
        // Strings are parsed here, unlike Bukkit, which converts only Numbers: "7" gives 7, and
        // "7.8" falls back through Double and is truncated to 7.
        if (val instanceof String) {
            try {
                return Long.parseLong(((String) val).trim());
            } catch (NumberFormatException ex) {
                try {
                    return (long) Double.parseDouble(((String) val).trim());
                } catch (NumberFormatException ex2) {
                    return def;
                }
            }
        }
        return def;
    }

    @Override
    public boolean isLong(String path) {
        return get(path) instanceof Long;
    }

    // Lists

    @Override
    public List<?> getList(String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List ? (List<?>) def : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        Object val = get(path, def);
        return val instanceof List ? (List<?>) val : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list == null)
            return result;
        for (Object object : list) {
            if (object instanceof String || isPrimitiveWrapper(object))
                result.add(String.valueOf(object));
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<?> list = getList(path);
        List<Integer> result = new ArrayList<>();
        if (list == null)
            return result;
        for (Object object : list) {
            if (object instanceof Integer)
                result.add((Integer) object);
            else if (object instanceof String) {
                try {
                    // This reader and the long, byte and short list readers trim a string before
                    // parsing, so " 5 " becomes 5. Bukkit parses the string untrimmed, so the same
                    // entry fails and is skipped.
                    result.add(Integer.valueOf(((String) object).trim()));
                } catch (NumberFormatException ex) {
                }
            } else if (object instanceof Character)
                result.add((int) (Character) object);
            else if (object instanceof Number)
                result.add(((Number) object).intValue());
        }
        return result;
    }

    @Override
    public List<Boolean> getBooleanList(String path) {
        List<?> list = getList(path);
        List<Boolean> result = new ArrayList<>();
        if (list == null)
            return result;
        for (Object object : list) {
            if (object instanceof Boolean)
                result.add((Boolean) object);
            else if (object instanceof String) {
                if ("true".equals(object))
                    result.add(true);
                else if ("false".equals(object))
                    result.add(false);
            }
        }
        return result;
    }

    @Override
    public List<Double> getDoubleList(String path) {
        List<?> list = getList(path);
        List<Double> result = new ArrayList<>();
        if (list == null)
            return result;
        for (Object object : list) {
            if (object instanceof Double)
                result.add((Double) object);
            else if (object instanceof String) {
                try {
                    result.add(Double.valueOf(((String) object).trim()));
                } catch (NumberFormatException ex) {
                }
            } else if (object instanceof Character)
                result.add((double) (Character) object);
            else if (object instanceof Number)
                result.add(((Number) object).doubleValue());
        }
        return result;
    }

    @Override
    public List<Float> getFloatList(String path) {
        List<?> list = getList(path);
        List<Float> result = new ArrayList<>();
        if (list == null)
            return result;
        for (Object object : list) {
            if (object instanceof Float)
                result.add((Float) object);
            else if (object instanceof String) {
                try {
                    result.add(Float.valueOf(((String) object).trim()));
                } catch (NumberFormatException ex) {
                }
            } else if (object instanceof Character)
                result.add((float) (Character) object);
            else if (object instanceof Number)
                result.add(((Number) object).floatValue());
        }
        return result;
    }

    @Override
    public List<Long> getLongList(String path) {
        List<?> list = getList(path);
        List<Long> result = new ArrayList<>();
        if (list == null)
            return result;
        for (Object object : list) {
            if (object instanceof Long)
                result.add((Long) object);
            else if (object instanceof String) {
                try {
                    result.add(Long.valueOf(((String) object).trim()));
                } catch (NumberFormatException ex) {
                }
            } else if (object instanceof Character)
                result.add((long) (Character) object);
            else if (object instanceof Number)
                result.add(((Number) object).longValue());
        }
        return result;
    }

    @Override
    public List<Byte> getByteList(String path) {
        List<?> list = getList(path);
        List<Byte> result = new ArrayList<>();
        if (list == null)
            return result;
        for (Object object : list) {
            if (object instanceof Byte)
                result.add((Byte) object);
            else if (object instanceof String) {
                try {
                    result.add(Byte.valueOf(((String) object).trim()));
                } catch (NumberFormatException ex) {
                }
            } else if (object instanceof Character)
                result.add((byte) ((Character) object).charValue());
            else if (object instanceof Number)
                result.add(((Number) object).byteValue());
        }
        return result;
    }

    @Override
    public List<Character> getCharacterList(String path) {
        List<?> list = getList(path);
        List<Character> result = new ArrayList<>();
        if (list == null)
            return result;
        for (Object object : list) {
            if (object instanceof Character)
                result.add((Character) object);
            else if (object instanceof String) {
                String str = (String) object;
                if (str.length() == 1)
                    result.add(str.charAt(0));
            } else if (object instanceof Number)
                result.add((char) ((Number) object).intValue());
        }
        return result;
    }

    @Override
    public List<Short> getShortList(String path) {
        List<?> list = getList(path);
        List<Short> result = new ArrayList<>();
        if (list == null)
            return result;
        for (Object object : list) {
            if (object instanceof Short)
                result.add((Short) object);
            else if (object instanceof String) {
                try {
                    result.add(Short.valueOf(((String) object).trim()));
                } catch (NumberFormatException ex) {
                }
            } else if (object instanceof Character)
                result.add((short) ((Character) object).charValue());
            else if (object instanceof Number)
                result.add(((Number) object).shortValue());
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<?> list = getList(path);
        List<Map<?, ?>> result = new ArrayList<>();
        if (list == null)
            return result;
        for (Object object : list) {
            if (object instanceof Map)
                result.add((Map<?, ?>) object);
        }
        return result;
    }

    // Objects

    @Override
    public <T> T getObject(String path, Class<T> clazz) {
        Object def = getDefault(path);
        return getObject(path, clazz, def != null && clazz.isInstance(def) ? clazz.cast(def) : null);
    }

    @Override
    public <T> T getObject(String path, Class<T> clazz, T def) {
        Object val = get(path, def);
        return val != null && clazz.isInstance(val) ? clazz.cast(val) : def;
    }

    @Override
    public <T extends ConfigurationSerializable> T getSerializable(String path, Class<T> clazz) {
        return getObject(path, clazz);
    }

    @Override
    public <T extends ConfigurationSerializable> T getSerializable(String path, Class<T> clazz, T def) {
        return getObject(path, clazz, def);
    }

    @Override
    public Vector getVector(String path) {
        return getObject(path, Vector.class);
    }

    @Override
    public Vector getVector(String path, Vector def) {
        return getObject(path, Vector.class, def);
    }

    @Override
    public boolean isVector(String path) {
        return getObject(path, Vector.class) != null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String path) {
        return getObject(path, OfflinePlayer.class);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String path, OfflinePlayer def) {
        return getObject(path, OfflinePlayer.class, def);
    }

    @Override
    public boolean isOfflinePlayer(String path) {
        return getObject(path, OfflinePlayer.class) != null;
    }

    @Override
    public ItemStack getItemStack(String path) {
        return getObject(path, ItemStack.class);
    }

    @Override
    public ItemStack getItemStack(String path, ItemStack def) {
        return getObject(path, ItemStack.class, def);
    }

    @Override
    public boolean isItemStack(String path) {
        return getObject(path, ItemStack.class) != null;
    }

    @Override
    public Color getColor(String path) {
        return getObject(path, Color.class);
    }

    @Override
    public Color getColor(String path, Color def) {
        return getObject(path, Color.class, def);
    }

    @Override
    public boolean isColor(String path) {
        return getObject(path, Color.class) != null;
    }

    @Override
    public Location getLocation(String path) {
        return getObject(path, Location.class);
    }

    @Override
    public Location getLocation(String path, Location def) {
        return getObject(path, Location.class, def);
    }

    @Override
    public boolean isLocation(String path) {
        return getObject(path, Location.class) != null;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null)
            return val instanceof ConfigurationSection ? (ConfigurationSection) val : null;
        val = get(path, getDefault(path));
        return val instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    // Comments

    @Override
    public List<String> getComments(String path) {
        SectionPathData data = getSectionPathData(path);
        return data == null ? Collections.emptyList() : data.getComments();
    }

    @Override
    public List<String> getInlineComments(String path) {
        SectionPathData data = getSectionPathData(path);
        return data == null ? Collections.emptyList() : data.getInlineComments();
    }

    @Override
    public void setComments(String path, List<String> comments) {
        SectionPathData data = getSectionPathData(path);
        if (data != null)
            data.setComments(comments);
    }

    @Override
    public void setInlineComments(String path, List<String> comments) {
        SectionPathData data = getSectionPathData(path);
        if (data != null)
            data.setInlineComments(comments);
    }

    private SectionPathData getSectionPathData(String path) {
        char separator = separator();
        int i1 = -1, i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(separator, i2 = i1 + 1)) != -1) {
            section = section.getConfigurationSection(path.substring(i2, i1));
            if (section == null)
                return null;
        }
        String key = path.substring(i2);
        if (section == this)
            return map.get(key);
        if (section instanceof MemorySection)
            return ((MemorySection) section).getSectionPathData(key);
        return null;
    }

    // Helpers

    protected boolean isPrimitiveWrapper(Object input) {
        return input instanceof Integer || input instanceof Boolean || input instanceof Character || input instanceof Byte
            || input instanceof Short || input instanceof Double || input instanceof Long || input instanceof Float;
    }

    protected Object getDefault(String path) {
        Configuration root = getRoot();
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    private char separator() {
        Configuration root = getRoot();
        return root == null ? '.' : root.options().pathSeparator();
    }

    protected void mapChildrenKeys(Set<String> output, ConfigurationSection section, boolean deep) {
        if (section instanceof MemorySection) {
            MemorySection sec = (MemorySection) section;
            for (Map.Entry<String, SectionPathData> entry : sec.map.entrySet()) {
                output.add(createPath(section, entry.getKey(), this));
                if (deep && entry.getValue().getData() instanceof ConfigurationSection)
                    mapChildrenKeys(output, (ConfigurationSection) entry.getValue().getData(), deep);
            }
        } else {
            Map<String, Object> values = section.getValues(deep);
            for (String key : values.keySet())
                output.add(createPath(section, key, this));
        }
    }

    protected void mapChildrenValues(Map<String, Object> output, ConfigurationSection section, boolean deep) {
        if (section instanceof MemorySection) {
            MemorySection sec = (MemorySection) section;
            for (Map.Entry<String, SectionPathData> entry : sec.map.entrySet()) {
                String childPath = createPath(section, entry.getKey(), this);
                output.remove(childPath);
                output.put(childPath, entry.getValue().getData());
                if (entry.getValue().getData() instanceof ConfigurationSection && deep)
                    mapChildrenValues(output, (ConfigurationSection) entry.getValue().getData(), deep);
            }
        } else {
            Map<String, Object> values = section.getValues(deep);
            for (Map.Entry<String, Object> entry : values.entrySet())
                output.put(createPath(section, entry.getKey(), this), entry.getValue());
        }
    }

    /** The full path of a key of the section, from the root. */
    public static String createPath(ConfigurationSection section, String key) {
        return createPath(section, key, section == null ? null : section.getRoot());
    }

    /** The path of a key of the section, relative to relativeTo. */
    public static String createPath(ConfigurationSection section, String key, ConfigurationSection relativeTo) {
        // In this stub a null section fails here with a NullPointerException; Bukkit checks for it
        // first and throws an IllegalArgumentException.
        Configuration root = section.getRoot();
        if (root == null)
            throw new IllegalStateException("Cannot create path without a root");
        char separator = root.options().pathSeparator();
        StringBuilder builder = new StringBuilder();
        for (ConfigurationSection parent = section; parent != null && parent != relativeTo; parent = parent.getParent()) {
            if (builder.length() > 0)
                builder.insert(0, separator);
            builder.insert(0, parent.getName());
        }
        if (key != null && !key.isEmpty()) {
            if (builder.length() > 0)
                builder.append(separator);
            builder.append(key);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        Configuration root = getRoot();
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "', root='" + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
