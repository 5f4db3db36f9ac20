// Stand-in for the game server API (org.bukkit): what a plug-in's plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public final class PluginDescriptionFile {
    private String name;
    private String main;
    private String version;
    private String description;
    private String website;
    private String prefix;
    private String apiVersion;
    private boolean foliaSupported;
    private PluginLoadOrder order = PluginLoadOrder.POSTWORLD;
    private List<String> authors = new ArrayList<>();
    private List<String> contributors = new ArrayList<>();
    private List<String> depend = new ArrayList<>();
    private List<String> softDepend = new ArrayList<>();
    private List<String> loadBefore = new ArrayList<>();
    private List<String> provides = new ArrayList<>();
    private List<String> libraries = new ArrayList<>();
    private Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private PermissionDefault defaultPerm = PermissionDefault.OP;
    private List<Permission> permissions;
    private Map<?, ?> lazyPermissions;
    private Map<String, Object> raw = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Object data;
        try {
            data = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (Exception ex) {
            throw new InvalidDescriptionException(ex, "plugin.yml is not valid YAML");
        }
        if (!(data instanceof Map))
            throw new InvalidDescriptionException("plugin.yml is empty or not a map");
        loadMap((Map<?, ?>) data);
    }

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        // Unlike the server's class, this constructor does not check the name against the allowed
        // characters, and since raw stays empty, getRawName returns the name with spaces already
        // turned into underscores.
        name = pluginName.replace(' ', '_');
        version = pluginVersion;
        main = mainClass;
    }

    @SuppressWarnings("unchecked")
    private void loadMap(Map<?, ?> map) throws InvalidDescriptionException {
        for (Map.Entry<?, ?> e : map.entrySet())
            raw.put(String.valueOf(e.getKey()), e.getValue());
        if (map.get("name") == null)
            throw new InvalidDescriptionException("name is not defined");
        name = map.get("name").toString();
        if (!name.matches("^[A-Za-z0-9 _.-]+$"))
            throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        name = name.replace(' ', '_');
        if (map.get("version") == null)
            throw new InvalidDescriptionException("version is not defined");
        version = map.get("version").toString();
        if (map.get("main") == null)
            throw new InvalidDescriptionException("main is not defined");
        // The server also refuses a main class inside the org.bukkit package; this stub accepts
        // it.
        main = map.get("main").toString();
        if (map.get("commands") instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) map.get("commands")).entrySet()) {
                Map<String, Object> cmd = new LinkedHashMap<>();
                if (e.getValue() instanceof Map)
                    for (Map.Entry<?, ?> c : ((Map<?, ?>) e.getValue()).entrySet())
                        cmd.put(String.valueOf(c.getKey()), c.getValue());
                commands.put(String.valueOf(e.getKey()), cmd);
            }
        }
        // A single string is taken here as a one-item list, where the server refuses a value that
        // is not a list for these keys as being of the wrong type.
        depend = stringList(map.get("depend"));
        softDepend = stringList(map.get("softdepend"));
        loadBefore = stringList(map.get("loadbefore"));
        provides = stringList(map.get("provides"));
        libraries = stringList(map.get("libraries"));
        website = str(map.get("website"));
        description = str(map.get("description"));
        prefix = str(map.get("prefix"));
        apiVersion = str(map.get("api-version"));
        foliaSupported = Boolean.parseBoolean(String.valueOf(map.get("folia-supported")));
        if (map.get("load") != null) {
            try {
                order = PluginLoadOrder.valueOf(map.get("load").toString().toUpperCase(java.util.Locale.ROOT).replaceAll("\\W", ""));
            } catch (IllegalArgumentException ex) {
                throw new InvalidDescriptionException(ex, "load is not a valid choice");
            }
        }
        if (map.get("author") != null)
            authors.add(map.get("author").toString());
        authors.addAll(stringList(map.get("authors")));
        contributors = stringList(map.get("contributors"));
        if (map.get("default-permission") != null) {
            PermissionDefault d = PermissionDefault.getByName(map.get("default-permission").toString());
            if (d == null)
                throw new InvalidDescriptionException("default-permission is not a valid choice");
            defaultPerm = d;
        }
        if (map.get("permissions") instanceof Map)
            lazyPermissions = (Map<?, ?>) map.get("permissions");
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    private static List<String> stringList(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof Iterable) {
            for (Object x : (Iterable<?>) o)
                out.add(x.toString().replace(' ', '_'));
        } else if (o != null)
            out.add(o.toString().replace(' ', '_'));
        return out;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getDescription() {
        return description;
    }

    public PluginLoadOrder getLoad() {
        return order;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public List<String> getContributors() {
        return contributors;
    }

    public String getWebsite() {
        return website;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public List<String> getLoadBefore() {
        return loadBefore;
    }

    public List<String> getProvides() {
        return provides;
    }

    public List<String> getLibraries() {
        return libraries;
    }

    public String getPrefix() {
        return prefix;
    }

    /** Command name to its properties (description, aliases, usage, permission, permission-message). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** The declared permissions, read on first use. */
    public List<Permission> getPermissions() {
        if (permissions == null) {
            List<Permission> list = new ArrayList<>();
            if (lazyPermissions != null) {
                for (Map.Entry<?, ?> e : lazyPermissions.entrySet()) {
                    Object v = e.getValue();
                    list.add(Permission.loadPermission(e.getKey().toString(), v instanceof Map ? (Map<?, ?>) v : Collections.emptyMap(), defaultPerm, list));
                }
            }
            permissions = list;
        }
        return permissions;
    }

    public PermissionDefault getPermissionDefault() {
        return defaultPerm;
    }

    public String getAPIVersion() {
        return apiVersion;
    }

    public boolean isFoliaSupported() {
        return foliaSupported;
    }

    /** "Name vVersion". */
    public String getFullName() {
        return name + " v" + version;
    }

    public String getRawName() {
        return raw.get("name") == null ? name : raw.get("name").toString();
    }

    public void save(Writer writer) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Dumps the map as it was read, not one rebuilt from the fields as the server does, so a
        // description made with the name, version and main constructor saves as an empty map.
        new Yaml(new Representer(options), options).dump(raw, writer);
    }
}
