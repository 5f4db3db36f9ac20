// Stand-in for the game server API (org.bukkit): a named permission with a default and children.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;

public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final Map<String, Boolean> children = new LinkedHashMap<>();
    private PermissionDefault defaultValue = DEFAULT_PERMISSION;
    private String description;

    public Permission(String name) {
        this(name, null, null, null);
    }

    public Permission(String name, String description) {
        this(name, description, null, null);
    }

    public Permission(String name, PermissionDefault defaultValue) {
        this(name, null, defaultValue, null);
    }

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this(name, description, defaultValue, null);
    }

    public Permission(String name, Map<String, Boolean> children) {
        this(name, null, null, children);
    }

    public Permission(String name, String description, Map<String, Boolean> children) {
        this(name, description, null, children);
    }

    public Permission(String name, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this(name, null, defaultValue, children);
    }

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.description = description == null ? "" : description;
        if (defaultValue != null)
            this.defaultValue = defaultValue;
        if (children != null)
            this.children.putAll(children);
    }

    public String getName() {
        return name;
    }

    public Map<String, Boolean> getChildren() {
        return children;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    public void setDefault(PermissionDefault value) {
        if (value == null)
            throw new IllegalArgumentException("Default value cannot be null");
        defaultValue = value;
        recalculatePermissibles();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        description = value == null ? "" : value;
    }

    /** Everyone who holds this permission by default or explicitly. */
    public Set<Permissible> getPermissibles() {
        return Bukkit.getServer().getPluginManager().getPermissionSubscriptions(name);
    }

    public void recalculatePermissibles() {
        if (Bukkit.getServer() == null)
            return;
        Bukkit.getServer().getPluginManager().recalculatePermissionDefaults(this);
        for (Permissible p : getPermissibles())
            p.recalculatePermissions();
    }

    /** Adds this permission as a child of the named parent, registering the parent when missing. */
    public Permission addParent(String name, boolean value) {
        Permission perm = Bukkit.getServer().getPluginManager().getPermission(name);
        if (perm == null) {
            perm = new Permission(name);
            Bukkit.getServer().getPluginManager().addPermission(perm);
        }
        addParent(perm, value);
        return perm;
    }

    public void addParent(Permission perm, boolean value) {
        perm.getChildren().put(getName(), value);
        perm.recalculatePermissibles();
    }

    /** Reads one permission from a plugin.yml "permissions" entry. */
    @SuppressWarnings("unchecked")
    public static Permission loadPermission(String name, Map<?, ?> data, PermissionDefault def, List<Permission> output) {
        // Null data gives a permission with the passed default in this stub, unlike Bukkit, which
        // rejects null data with an exception.
        if (data == null)
            return new Permission(name, def);
        String desc = data.get("description") == null ? null : data.get("description").toString();
        if (data.get("default") != null) {
            PermissionDefault value = PermissionDefault.getByName(data.get("default").toString());
            // An unknown default name is ignored and the inherited default kept in this stub,
            // unlike Bukkit, which throws IllegalArgumentException.
            if (value != null)
                def = value;
        }
        Map<String, Boolean> children = new LinkedHashMap<>();
        Object ch = data.get("children");
        if (ch instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) ch).entrySet()) {
                String child = e.getKey().toString();
                // Child values that are neither Boolean nor map are read as text, with null as
                // true, unlike Bukkit, which throws IllegalArgumentException for them.
                Object v = e.getValue();
                if (v instanceof Boolean)
                    children.put(child, (Boolean) v);
                else if (v instanceof Map) {
                    Permission perm = loadPermission(child, (Map<?, ?>) v, def, output);
                    children.put(perm.getName(), true);
                    if (output != null)
                        output.add(perm);
                } else
                    children.put(child, v == null || Boolean.parseBoolean(v.toString()));
            }
        } else if (ch instanceof List) {
            for (Object o : (List<Object>) ch)
                children.put(o.toString(), true);
        }
        return new Permission(name, desc, def, children);
    }

    @Override
    public String toString() {
        return "Permission{" + name + ", default=" + defaultValue + "}";
    }
}
