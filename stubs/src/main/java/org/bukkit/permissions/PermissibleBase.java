// Stand-in for the game server API (org.bukkit): the permission engine behind players and the console.
package org.bukkit.permissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Works out the effective permissions of a permissible: permission defaults registered by plug-ins,
 * then every attachment in the order added (children of a set permission follow it). An operator has
 * every permission unless an attachment sets it false.
 */
public class PermissibleBase implements Permissible {
    private final ServerOperator opable;
    private final Permissible parent;
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private final Map<String, PermissionAttachmentInfo> permissions = new LinkedHashMap<>();
    private final Set<String> explicit = new HashSet<>();

    public PermissibleBase(ServerOperator opable) {
        this.opable = opable;
        this.parent = opable instanceof Permissible ? (Permissible) opable : this;
        recalculatePermissions();
    }

    @Override
    public boolean isOp() {
        return opable != null && opable.isOp();
    }

    @Override
    public void setOp(boolean value) {
        if (opable == null)
            throw new UnsupportedOperationException("Cannot change op value as no ServerOperator is set");
        opable.setOp(value);
    }

    @Override
    public synchronized boolean isPermissionSet(String name) {
        return permissions.containsKey(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean isPermissionSet(Permission perm) {
        return isPermissionSet(perm.getName());
    }

    @Override
    public synchronized boolean hasPermission(String inName) {
        // A null name gives false in this stub, unlike Bukkit, which throws
        // IllegalArgumentException.
        if (inName == null)
            return false;
        String name = inName.toLowerCase(Locale.ROOT);
        if (explicit.contains(name))
            return permissions.get(name).getValue();
        // An operator gets true for every name not set by an attachment, unlike Bukkit, which
        // first uses any computed entry and then the permission's default for an operator, so that
        // a FALSE or NOT_OP default denies an operator there.
        if (isOp())
            return true;
        PermissionAttachmentInfo info = permissions.get(name);
        if (info != null)
            return info.getValue();
        PluginManager pm = pluginManager();
        Permission perm = pm == null ? null : pm.getPermission(name);
        return perm != null && perm.getDefault().getValue(false);
    }

    @Override
    public synchronized boolean hasPermission(Permission perm) {
        String name = perm.getName().toLowerCase(Locale.ROOT);
        if (explicit.contains(name))
            return permissions.get(name).getValue();
        if (isOp())
            return true;
        PermissionAttachmentInfo info = permissions.get(name);
        if (info != null)
            return info.getValue();
        // The default is read as for a non-operator because operators returned above, unlike
        // Bukkit, which passes the real operator flag.
        return perm.getDefault().getValue(false);
    }

    @Override
    public synchronized PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        PermissionAttachment result = addAttachment(plugin);
        result.setPermission(name, value);
        return result;
    }

    @Override
    public synchronized PermissionAttachment addAttachment(Plugin plugin) {
        if (plugin == null)
            throw new IllegalArgumentException("Plugin cannot be null");
        PermissionAttachment result = new PermissionAttachment(plugin, parent);
        attachments.add(result);
        recalculatePermissions();
        return result;
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value, int ticks) {
        PermissionAttachment result = addAttachment(plugin, ticks);
        if (result != null)
            result.setPermission(name, value);
        return result;
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, int ticks) {
        PermissionAttachment result = addAttachment(plugin);
        // Without a server or scheduler the attachment stays with no expiry, unlike Bukkit, which
        // removes it and returns null when scheduling fails.
        if (Bukkit.getServer() != null && Bukkit.getScheduler() != null)
            Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, result::remove, ticks);
        return result;
    }

    @Override
    public synchronized void removeAttachment(PermissionAttachment attachment) {
        if (attachment == null)
            throw new IllegalArgumentException("Attachment cannot be null");
        if (!attachments.remove(attachment))
            throw new IllegalArgumentException("Given attachment is not part of Permissible object " + parent);
        PermissionRemovedExecutor ex = attachment.getRemovalCallback();
        if (ex != null)
            ex.attachmentRemoved(attachment);
        recalculatePermissions();
    }

    @Override
    public synchronized void recalculatePermissions() {
        clearPermissions();
        PluginManager pm = pluginManager();
        boolean op = isOp();
        if (pm != null) {
            pm.subscribeToDefaultPerms(op, parent);
            for (Permission perm : pm.getDefaultPermissions(op)) {
                String name = perm.getName().toLowerCase(Locale.ROOT);
                permissions.put(name, new PermissionAttachmentInfo(parent, name, null, true));
                pm.subscribeToPermission(name, parent);
                calculateChildPermissions(pm, perm.getChildren(), false, null);
            }
        }
        for (PermissionAttachment attachment : attachments)
            calculateChildPermissions(pm, attachment.getPermissions(), false, attachment);
    }

    private void clearPermissions() {
        PluginManager pm = pluginManager();
        if (pm != null) {
            for (String name : permissions.keySet())
                pm.unsubscribeFromPermission(name, parent);
            pm.unsubscribeFromDefaultPerms(false, parent);
            pm.unsubscribeFromDefaultPerms(true, parent);
        }
        permissions.clear();
        explicit.clear();
    }

    private void calculateChildPermissions(PluginManager pm, Map<String, Boolean> children, boolean invert, PermissionAttachment attachment) {
        for (Map.Entry<String, Boolean> e : children.entrySet()) {
            String name = e.getKey().toLowerCase(Locale.ROOT);
            boolean value = e.getValue() ^ invert;
            permissions.put(name, new PermissionAttachmentInfo(parent, name, attachment, value));
            if (attachment != null)
                explicit.add(name);
            Permission perm = pm == null ? null : pm.getPermission(name);
            if (pm != null)
                pm.subscribeToPermission(name, parent);
            if (perm != null && !perm.getChildren().isEmpty())
                calculateChildPermissions(pm, perm.getChildren(), !value, attachment);
        }
    }

    @Override
    public synchronized Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return new HashSet<>(permissions.values());
    }

    private static PluginManager pluginManager() {
        return Bukkit.getServer() == null ? null : Bukkit.getServer().getPluginManager();
    }
}
