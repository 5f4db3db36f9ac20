/*
 * Keeps saved items in a map keyed by lowercase name, loads them from SavedItems.yml in the plugin
 * data folder and writes them back there, and fills placeholders into a saved item's name and lore
 * for a player. load rebuilds the shared map from the file: it reuses and resets objects already
 * held and drops entries the file no longer has. Removing an item object also calls save.
 * getUpatedItemClone copies the stored item and passes its display name and each lore line through
 * processText, which adds colors and then replaces placeholders.
 */
package com.Quarilor.CMI.Modules.SavedItems;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.Items.CMIItemStack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class SavedItemManager {

    /**
     * Sorted by key, so getSavedItems returns items in lowercase name order.
     */
    private TreeMap<String, SavedItem> map = new TreeMap<>();
    private CMI plugin;

    public SavedItemManager(CMI plugin) {
        this.plugin = plugin;
    }

    public void addSavedItem(SavedItem action) {
        // Since the key is lowercased, an item named "Sword" replaces an existing "sword".
        map.put(action.getName().toLowerCase(), action);
    }

    public boolean removeSavedItem(String name) {
        if (map.remove(name.toLowerCase()) != null)
            return true;
        return false;
    }

    /**
     * Compares every key ignoring case, so it also finds keys installed through setSavedItems that
     * are not lowercase; null when nothing matches.
     */
    public SavedItem getSavedItem(String name) {
        SavedItem res = null;
        for (Map.Entry<String, SavedItem> one : map.entrySet()) {
            if (one.getKey().equalsIgnoreCase(name)) {
                res = one.getValue();
                break;
            }
        }

        if (res == null)
            return null;

        return res;
    }

    /**
     * Whether the item is in the category: null stands for the default category (items without
     * one), "all" for every category.
     */
    private static boolean inCategory(SavedItem item, String category) {
        if (category == null)
            return item.getCategory() == null;
        return category.equalsIgnoreCase("all") || category.equalsIgnoreCase(item.getCategory());
    }

    /**
     * The item of that name (case ignored) in the category; with no category (or "all") in any
     * category. Null when none is.
     */
    public SavedItem getSavedItem(String category, String name) {
        SavedItem item = name == null ? null : getSavedItem(name);
        // A null category skips the check entirely, unlike inCategory where null means only
        // uncategorized items.
        if (item == null || category != null && !inCategory(item, category))
            return null;
        return item;
    }

    /** Removes the item of that name from the category and stores the change; false when there is none. */
    public boolean removeSavedItem(String category, String name) {
        SavedItem item = getSavedItem(category, name);
        return item != null && removeSavedItem(item);
    }

    /** Removes the item and stores the change. */
    public boolean removeSavedItem(SavedItem item) {
        // Removes whatever entry has this name, ignoring case, and saves only when something was
        // removed.
        if (!removeSavedItem(item.getName()))
            return false;
        save();
        return true;
    }

    /** The items of the category (null: the default one, "all": every one), by name. */
    public java.util.Set<SavedItem> getSavedItems(String category) {
        // Insertion order keeps the map's sorted order.
        java.util.Set<SavedItem> items = new java.util.LinkedHashSet<SavedItem>();
        for (SavedItem one : map.values())
            if (inCategory(one, category))
                items.add(one);
        return items;
    }

    /**
     * This is the live map, so changes made by callers affect the manager directly.
     */
    public TreeMap<String, SavedItem> getSavedItemMap() {
        return this.map;
    }

    public void setSavedItems(TreeMap<String, SavedItem> map) {
        this.map = map;
    }

    public void load() {
        Long now = System.currentTimeMillis();

        File configFile = new File(plugin.getDataFolder(), "SavedItems.yml");
        // A missing file is created empty, and the map is left unchanged.
        if (!configFile.exists()) {
            try {
                configFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        FileConfiguration cfg = null;
        try {
            cfg = YamlConfiguration.loadConfiguration(configFile);
        } catch (Exception e) {
            return;
        }

        // An empty file keeps the current in-memory items instead of clearing them.
        if (cfg.getKeys(false).isEmpty())
            return;

        // Items still in memory but no longer in the file get dropped afterwards
        List<String> toRemove = new ArrayList<String>();
        for (Entry<String, SavedItem> one : map.entrySet()) {
            toRemove.add(one.getKey());
        }

        for (Entry<String, Object> one : cfg.getValues(false).entrySet()) {
            // An existing object is reset and refilled, so other holders of it see the reloaded
            // data.
            SavedItem sim = getSavedItem(one.getKey());
            if (sim == null) {
                sim = new SavedItem(one.getKey());
            } else {
                sim.reset();
            }
            try {
                // If the key holds a plain value rather than a section, the exception is caught
                // below and the entry is skipped; it then stays in toRemove and is dropped from
                // the map.
                if (cfg.getConfigurationSection(one.getKey()).getValues(false).containsKey("Item")) {
                    try {
                        // A stack that fails to deserialize is ignored, and the item keeps
                        // whatever it had after reset or construction.
                        sim.setItem(
                            ItemStack.deserialize(cfg.getConfigurationSection(one.getKey() + ".Item").getValues(true)));
                    } catch (Exception e) {
                    }
                }
                sim.setCategory(cfg.getString(one.getKey() + ".Category"));
            } catch (Exception e) {
                Bukkit.getConsoleSender().sendMessage("Cant load saved item (" + one.getKey() + ")");
                e.printStackTrace();
                continue;
            }

            map.put(sim.getName().toLowerCase(), sim);
            // Names that are read again are taken off the drop list; only the remaining keys are
            // removed afterwards.
            toRemove.remove(sim.getName().toLowerCase());

        }
        for (String one : toRemove) {
            map.remove(one);
        }

        plugin.consoleMessage("Loaded (" + map.size() + ") saved items into memory. Took &6" + (System.currentTimeMillis() - now) + "ms");
    }

    public void save() {
        File configFile = new File(plugin.getDataFolder(), "SavedItems.yml");
        // When the file is missing, this call only creates it and writes nothing.
        if (!configFile.exists()) {
            try {
                configFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        FileConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
        // An item that could not be read is written back as it was stored.
        FileConfiguration old = YamlConfiguration.loadConfiguration(configFile);

        // Clearing every top-level key makes items removed from the map disappear from the file.
        for (String one : cfg.getKeys(false))
            cfg.set(one, null);

        for (Entry<String, SavedItem> one : map.entrySet()) {
            String name = one.getValue().getName();
            SavedItem a = one.getValue();

            if (cfg.isConfigurationSection(name))
                cfg.set(name, null);

            // For example, an item whose stack failed to load has a null item, so its previous
            // "Item" value is copied from old unchanged.
            cfg.set(name + ".Item", a.getItem() == null ? old.get(name + ".Item") : a.getItem().serialize());
            cfg.set(name + ".Category", a.getCategory());
        }

        try {
            cfg.save(configFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ItemStack getUpatedItemClone(Player p, SavedItem si) {
        // Cloning keeps the stored stack unmodified; si must have a non-null item.
        ItemStack item = si.getItem().clone();
        
        CMIItemStack wand = CMI.getInstance().getItemManager().getItem(item);

        wand.setDisplayName(processText(wand.getDisplayName(), p, si));
        
        List<String> lore = wand.getLore();
        wand.clearLore();
        for (String one : lore) {
            wand.addLore(processText(one, p, si));
        }

        return item;
    }


    public String processText(String oneLine, Player p, SavedItem si) {
        // Color codes are translated before substitution, so an '&' in a player name is not turned
        // into a color.
        String line = ChatColor.translateAlternateColorCodes('&', oneLine);

        Snd snd = new Snd().setSender(p).setTarget(p);
        // The language manager's substitutions run first, with the player as both sender and
        // target.
        String message = plugin.getLM().updateSnd(snd, line);

        if (p != null) {
            // Only the exact upper and lower case forms are replaced; "{Username}" is left as it
            // is.
            message = message.replace("{USERNAME}", p.getName()).replace("{username}", p.getName()).replace("{DISPLAYNAME}", p.getDisplayName())
                .replace("{displayname}", p.getDisplayName()).replace("{WORLDNAME}", p.getWorld().getName()).replace("{worldname}", p.getWorld()
                    .getName());
        }
        
        if (si != null) {
            message = message.replace("{SAVEDITEMNAME}", si.getName()).replace("{saveditemname}", si.getName());
            
            // A new generator seeded with the current time is made on every call.
            Random r = new Random(System.currentTimeMillis());
            List<?> players = Arrays.asList(Bukkit.getOnlinePlayers().toArray());
            
            // Random player placeholder needs at least one online player
            if (!players.isEmpty()) {
                // The +1-1 cancels out, so with 3 online players nextInt(3) picks an index from 0
                // to 2.
                Player rand = (Player) players.get(r.nextInt(players.size()) + 1 - 1);

                message = message.replace("{RANDOMPLAYER}", rand.getName()).replace("{randomplayer}", rand.getName());
            }
        }
        return message;

    }
}
