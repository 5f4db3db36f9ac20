// Replacement of the maker's library: the YAML settings reader that fills in defaults and writes comments.
package net.Quarilor.CMILib.FileHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import net.Quarilor.CMILib.CMILib;

/**
 * One YAML file. get(path, default) returns the stored value, or stores and returns the default, so that save()
 * writes a complete file. Comments added with addComment are written above their keys on save; the header on top.
 * An optional path prefix (setPath) is put in front of the paths given to get, set and addComment.
 */
public class ConfigReader {

    private final File file;
    private YamlConfiguration config;
    private final Map<String, List<String>> comments = new HashMap<>();
    private List<String> header = new ArrayList<>();
    private String path = "";
    private final Map<String, Object> contents = new LinkedHashMap<>();

    public ConfigReader(File file) {
	this.file = file;
	load();
    }

    public ConfigReader(Plugin plugin, String fileName) {
	this(new File(plugin.getDataFolder(), fileName));
    }

    /** A file in the data folder of the plug-in whose code creates this reader. */
    public ConfigReader(String fileName) {
	this(new File(CMILib.getInstance().getDataFolderOf(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass()), fileName));
    }

    /** Reads the file again, dropping changes not saved. */
    public void load() {
	config = new YamlConfiguration();
	contents.clear();
	if (file.isFile()) {
	    try {
		config.loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	    } catch (Exception e) {
		CMILib.getInstance().getLogger().warning("Can't read " + file.getPath() + ": " + e.getMessage());
	    }
	}
    }

    public File getFile() {
	return file;
    }

    /** The loaded configuration, read and written as is (no path prefix). */
    public YamlConfiguration getC() {
	return config;
    }

    /** The prefix put in front of relative paths, e.g. "command.feed.info.". */
    public String getPath() {
	return path;
    }

    public void setPath(String path) {
	this.path = path == null ? "" : path;
    }

    private String full(String p) {
	return path + p;
    }

    public void header(List<String> lines) {
	header = new ArrayList<>(lines);
    }

    /** Comment lines written above the key at path. */
    public void addComment(String p, String... lines) {
	comments.put(full(p), new ArrayList<>(Arrays.asList(lines)));
    }

    public void set(String p, Object value) {
	config.set(full(p), value);
	contents.put(full(p), value);
    }

    /** The values read or set through this reader since it was loaded, by full path, in that order. */
    public Map<String, Object> getContents() {
	return contents;
    }

    private Object value(String p, Object def) {
	String f = full(p);
	if (config.isConfigurationSection(f))
	    return def;
	Object v = config.get(f);
	if (v == null) {
	    config.set(f, def);
	    v = def;
	}
	contents.put(f, v);
	return v;
    }

    public String get(String p, String def) {
	Object v = value(p, def);
	if (v instanceof List) {
	    List<String> lines = new ArrayList<>();
	    for (Object one : (List<?>) v)
		lines.add(String.valueOf(one));
	    return String.join("\n", lines);
	}
	return v == null ? null : String.valueOf(v);
    }

    /** As get(p, boolean), but a null default removes the value and gives null when none is stored. */
    public Boolean get(String p, Boolean def) {
	Object v = value(p, def);
	if (v == null || v instanceof Boolean)
	    return (Boolean) v;
	return Boolean.parseBoolean(String.valueOf(v).trim());
    }

    /**
     * A group of values under the path: the stored section's values, or the default written as a
     * section when none is stored (a null default removes the path and gives null).
     */
    public java.util.Map<String, Object> get(String p, java.util.Map<String, Object> def) {
	String f = full(p);
	if (config.isConfigurationSection(f)) {
	    java.util.Map<String, Object> v = config.getConfigurationSection(f).getValues(true);
	    contents.put(f, v);
	    return v;
	}
	if (def == null) {
	    config.set(f, null);
	    contents.remove(f);
	    return null;
	}
	config.createSection(f, def);
	contents.put(f, def);
	return def;
    }

    public boolean get(String p, boolean def) {
	Object v = value(p, def);
	if (v instanceof Boolean)
	    return (Boolean) v;
	return v == null ? def : Boolean.parseBoolean(String.valueOf(v).trim());
    }

    public int get(String p, int def) {
	Object v = value(p, def);
	if (v instanceof Number)
	    return ((Number) v).intValue();
	try {
	    return (int) Double.parseDouble(String.valueOf(v).trim());
	} catch (NumberFormatException e) {
	    return def;
	}
    }

    public long get(String p, long def) {
	Object v = value(p, def);
	if (v instanceof Number)
	    return ((Number) v).longValue();
	try {
	    return (long) Double.parseDouble(String.valueOf(v).trim());
	} catch (NumberFormatException e) {
	    return def;
	}
    }

    public double get(String p, double def) {
	Object v = value(p, def);
	if (v instanceof Number)
	    return ((Number) v).doubleValue();
	try {
	    return Double.parseDouble(String.valueOf(v).trim());
	} catch (NumberFormatException e) {
	    return def;
	}
    }

    /** A list of texts; the default may hold any values, they are stored as texts. */
    public List<String> get(String p, List<?> def) {
	List<String> d = null;
	if (def != null) {
	    d = new ArrayList<>();
	    for (Object one : def)
		d.add(String.valueOf(one));
	}
	Object v = value(p, d);
	List<String> result = new ArrayList<>();
	if (v instanceof List) {
	    for (Object one : (List<?>) v)
		result.add(String.valueOf(one));
	} else if (v != null)
	    result.add(String.valueOf(v));
	return result;
    }

    /**
     * Copies the file as it is on disk into the Backup folder beside it, under its name with the
     * time added; false when there was nothing to copy or the copy failed.
     *
     * @param inform whether the console is told where the copy went
     */
    public boolean saveToBackup(boolean inform) {
	if (!file.isFile())
	    return false;
	File folder = new File(file.getParentFile(), "Backup");
	String name = file.getName();
	int dot = name.lastIndexOf('.');
	String stamp = new java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new java.util.Date());
	File target = new File(folder, (dot > 0 ? name.substring(0, dot) : name) + "_" + stamp + (dot > 0 ? name.substring(dot) : ""));
	try {
	    folder.mkdirs();
	    Files.copy(file.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	} catch (IOException e) {
	    CMILib.getInstance().getLogger().warning("Can't copy " + file.getPath() + ": " + e.getMessage());
	    return false;
	}
	if (inform)
	    CMILib.getInstance().getLogger().info("Copied " + file.getName() + " to " + target.getPath());
	return true;
    }

    /** Writes the file: header, then every key with its comments. */
    public void save() {
	save(file);
    }

    public void save(File target) {
	try {
	    if (target.getParentFile() != null)
		target.getParentFile().mkdirs();
	    try (Writer w = new OutputStreamWriter(Files.newOutputStream(target.toPath()), StandardCharsets.UTF_8)) {
		w.write(saveToString());
	    }
	} catch (IOException e) {
	    CMILib.getInstance().getLogger().warning("Can't save " + target.getPath() + ": " + e.getMessage());
	}
    }

    /** The file's text as save() writes it. */
    public String saveToString() {
	StringBuilder sb = new StringBuilder();
	for (String one : header)
	    sb.append(one.isEmpty() ? "#" : "# " + one).append('\n');
	if (!header.isEmpty())
	    sb.append('\n');
	DumperOptions options = new DumperOptions();
	options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
	options.setIndent(2);
	options.setWidth(Integer.MAX_VALUE);
	options.setAllowUnicode(true);
	Yaml yaml = new Yaml(options);
	write(sb, yaml, config, "", 0);
	return sb.toString();
    }

    private void write(StringBuilder sb, Yaml yaml, ConfigurationSection section, String prefix, int depth) {
	String indent = "  ".repeat(depth);
	for (String key : section.getKeys(false)) {
	    String fullKey = prefix + key;
	    List<String> comment = comments.get(fullKey);
	    if (comment != null) {
		for (String one : comment)
		    sb.append(indent).append(one.isEmpty() ? "#" : "# " + one).append('\n');
	    }
	    Object value = section.get(key);
	    if (value instanceof ConfigurationSection) {
		ConfigurationSection sub = (ConfigurationSection) value;
		if (sub.getKeys(false).isEmpty()) {
		    sb.append(indent).append(dumpKey(yaml, key)).append(": {}\n");
		    continue;
		}
		sb.append(indent).append(dumpKey(yaml, key)).append(":\n");
		write(sb, yaml, sub, fullKey + ".", depth + 1);
		continue;
	    }
	    String dumped = yaml.dump(Collections.singletonMap(key, plain(value)));
	    for (String line : dumped.split("\n"))
		sb.append(indent).append(line).append('\n');
	}
    }

    private static String dumpKey(Yaml yaml, String key) {
	String d = yaml.dump(key).trim();
	return d.startsWith("--- ") ? d.substring(4) : d;
    }

    /** Turns sections and serializable objects into plain maps and lists snakeyaml can write. */
    private static Object plain(Object value) {
	if (value instanceof ConfigurationSection) {
	    Map<String, Object> map = new LinkedHashMap<>();
	    ConfigurationSection s = (ConfigurationSection) value;
	    for (String key : s.getKeys(false))
		map.put(key, plain(s.get(key)));
	    return map;
	}
	if (value instanceof ConfigurationSerializable) {
	    Map<String, Object> map = new LinkedHashMap<>();
	    map.put("==", value.getClass().getName());
	    for (Map.Entry<String, Object> one : ((ConfigurationSerializable) value).serialize().entrySet())
		map.put(one.getKey(), plain(one.getValue()));
	    return map;
	}
	if (value instanceof Map) {
	    Map<String, Object> map = new LinkedHashMap<>();
	    for (Map.Entry<?, ?> one : ((Map<?, ?>) value).entrySet())
		map.put(String.valueOf(one.getKey()), plain(one.getValue()));
	    return map;
	}
	if (value instanceof List) {
	    List<Object> list = new ArrayList<>();
	    for (Object one : (List<?>) value)
		list.add(plain(one));
	    return list;
	}
	if (value != null && value.getClass().isArray() && !(value instanceof byte[])) {
	    List<Object> list = new ArrayList<>();
	    for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++)
		list.add(plain(java.lang.reflect.Array.get(value, i)));
	    return list;
	}
	if (value instanceof Enum)
	    return ((Enum<?>) value).name();
	return value;
    }
}
