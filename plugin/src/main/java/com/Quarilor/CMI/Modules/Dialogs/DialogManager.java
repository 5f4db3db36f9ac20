/*
 * Loads custom dialogs from the .yml files in the plugin's Dialogs folder into a synchronized map
 * keyed by lowercase name. It answers lookups and name listings with enabled, permission and
 * condition checks. The first load runs on the calling thread, and later loads run on a shared
 * executor, so the map can be read while it is being refilled. When a player leaves, clearCache
 * clears the per-player caches each dialog keeps.
 */
package com.Quarilor.CMI.Modules.Dialogs;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.utils.CMIThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.Quarilor.CMILib.Messages.CMIMessages;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class DialogManager {
    private CMI plugin;
    public DialogManager(CMI plugin) {
        this.plugin = plugin;
    }

    private void loadConfig() {
    }

    public void clearCache(UUID uuid) {
        // Iterating over a synchronized map's views requires holding the map's lock; otherwise a
        // concurrent reload can throw ConcurrentModificationException.
        synchronized (this.map) {
            for (CMICustomDialog dialog : this.map.values()) {
                dialog.clearCache(uuid);
            }
        }
    }

    private Map<String, CMICustomDialog> map = Collections.synchronizedMap(new LinkedHashMap<String, CMICustomDialog>());

    public void load() {
        // Dialogs load only when Version reports v1_21_R4 or newer on a Paper branch; otherwise
        // the map is left as it was.
        if (!Version.isCurrentEqualOrHigher(Version.v1_21_R4) || !Version.isPaperBranch())
            return;
        
        File f = new File(CMI.getInstance().getDataFolder(), "Dialogs");
        
        // An empty map means this is the first load, which runs synchronously so dialogs exist as
        // soon as load returns.
        if (map.isEmpty()) {
            loadFolder(f);
        } else {
            CompletableFuture.runAsync(() -> loadFolder(f), CMIThread.getExecutor());
        }
    }

    private void loadFolder(File worldsFolder) {
        Long time = System.currentTimeMillis();

        // Every current key starts out marked for removal and is unmarked when a file defines it
        // again. Dialogs deleted from disk are dropped after the scan, while kept ones are
        // replaced in place rather than cleared first. If the folder is missing, the method
        // returns before removing anything.
        List<String> toRemove = new ArrayList<>();
        for (String one : this.map.keySet()) {
            toRemove.add(one);
        }

        if (!worldsFolder.isDirectory())
            return;

        for (File one : worldsFolder.listFiles()) {
            if (!one.exists()) {
                try {
                    one.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
            if (!one.getName().endsWith(".yml")) {
                continue;
            }
            YamlConfiguration c = null;
            try {
                c = YamlConfiguration.loadConfiguration(one);
            } catch (Exception e) {
                CMIMessages.consoleMessage("Could not load dialog file " + one.getName());
                continue;
            }

            if (c.getKeys(false).isEmpty())
                continue;

            // Each top-level key is one dialog. Its section is flattened into nested maps before
            // deserializing, and a null result is skipped. A later file with the same lowercase
            // name overwrites an earlier one.
            for (String oneSet : c.getKeys(false)) {
                CMICustomDialog cd = CMICustomDialog.deserialize(oneSet, flatten(c.getConfigurationSection(oneSet)));
                if (cd == null)
                    continue;
                this.map.put(cd.getName().toLowerCase(), cd);
                toRemove.remove(cd.getName().toLowerCase());
            }
        }

        for (String one : toRemove) {
            this.map.remove(one);
        }

        plugin.loadMessage(this.map.size(), "dialogs", System.currentTimeMillis() - time);
    }
    
    /**
     * Recursively turns a section into nested LinkedHashMaps that keep key order, so deserializers
     * get plain maps instead of ConfigurationSection objects.
     */
    private static Map<String, Object> flatten(ConfigurationSection section) {
        Map<String, Object> flatMap = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            if (value instanceof ConfigurationSection) {
                // Recursively flatten nested section
                flatMap.put(key, flatten((ConfigurationSection) value));
            } else {
                flatMap.put(key, value);
            }
        }
        return flatMap;
    }

    /**
     * A null player is allowed to see disabled dialogs; otherwise the disabled-dialog permission
     * decides. The dialog's own condition is then checked for that player, and if it fails the
     * result is also null.
     */
    public CMICustomDialog getDialog(String Name, Player player) {
        CMICustomDialog d = getDialog(Name, player != null ? PermissionsManager.CMIPerm.command_dialog_disabled.hasPermission(player) : true);
        if (d == null)
            return null;

        if (!d.getCondition().isConditionValid(player, d))
            return null;

        return d;
    }

    public CMICustomDialog getDialog(String Name, boolean ignoreDisabled) {

        // Lookup ignores case because keys are stored in lowercase.
        CMICustomDialog dialog = this.map.get(Name.toLowerCase());

        if (dialog == null || (!ignoreDisabled && !dialog.isEnabled()))
            return null;

        return dialog;
    }

    /**
     * Without the permission, only enabled dialogs are listed, filtered by their condition when
     * the sender is a player. With the permission, every stored key is returned in its lowercase
     * form.
     */
    public List<String> getDialogNames(CommandSender sender) {
        boolean ignoreDisabled = PermissionsManager.CMIPerm.command_dialog_disabled.hasPermission(sender);
        List<String> temp = new ArrayList<>();
        if (!ignoreDisabled) {
            synchronized (this.map) {
                for (CMICustomDialog oneWf : this.map.values()) {
                    if (!oneWf.isEnabled())
                        continue;
                    if (!(sender instanceof Player) || oneWf.getCondition().isConditionValid((Player) sender, oneWf))
                        temp.add(oneWf.getName());
                }
            }
        } else {
            temp.addAll(this.map.keySet());
        }
        return temp;
    }

    /**
     * Same listing without any condition check: enabled display names only, or every lowercase key
     * when ignoreDisabled is true.
     */
    public List<String> getDialogNames(boolean ignoreDisabled) {
        List<String> temp = new ArrayList<>();
        if (!ignoreDisabled) {
            synchronized (this.map) {
                for (CMICustomDialog oneWf : this.map.values()) {
                    if (!oneWf.isEnabled())
                        continue;
                    temp.add(oneWf.getName());
                }
            }
        } else {
            temp.addAll(this.map.keySet());
        }
        return temp;
    }
}
