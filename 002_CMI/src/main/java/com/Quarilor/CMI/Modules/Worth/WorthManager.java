package com.Quarilor.CMI.Modules.Worth;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Item prices from Saves/Worth.yml: a sell and a buy price per material under Worth, and a worth
 * per enchantment level under Enchantments. Sales can be logged to Logs/Sell.log.
 */
public class WorthManager {

    private final CMI plugin;
    private final Map<Material, WorthItem> worth = new HashMap<>();
    private final Map<String, Double> enchantWorth = new HashMap<>();

    public WorthManager(CMI plugin) {
        this.plugin = plugin;
    }

    private File getFile() {
        return new File(plugin.getDataFolder(), "Saves" + File.separator + "Worth.yml");
    }

    /**
     * Reads the item prices. Unknown material names are reported and skipped.
     */
    public void load() {
        long start = System.currentTimeMillis();
        worth.clear();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(getFile());
        ConfigurationSection section = config.getConfigurationSection("Worth");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                Material material = Material.matchMaterial(key);
                if (material == null) {
                    plugin.consoleMessage("&cUnknown material (" + key + ") in Worth.yml");
                    continue;
                }
                WorthItem item = new WorthItem(material);
                if (section.isConfigurationSection(key)) {
                    if (section.isSet(key + ".Sell"))
                        item.setSellPrice(section.getDouble(key + ".Sell"));
                    if (section.isSet(key + ".Buy"))
                        item.setBuyPrice(section.getDouble(key + ".Buy"));
                } else {
                    item.setSellPrice(section.getDouble(key));
                }
                worth.put(material, item);
            }
        }
        plugin.loadMessage("-", worth.size() + " worth values", System.currentTimeMillis() - start);
    }

    /**
     * Reads what one level of each enchantment adds to an item's worth.
     */
    public void loadEnchtWorth() {
        enchantWorth.clear();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(getFile());
        ConfigurationSection section = config.getConfigurationSection("Enchantments");
        if (section == null)
            return;
        for (String key : section.getKeys(false)) {
            enchantWorth.put(key.toLowerCase(), section.getDouble(key));
        }
    }

    /**
     * The price entry of the item's kind, when it has a sell price; else null.
     */
    public WorthItem getWorth(ItemStack item) {
        if (item == null)
            return null;
        WorthItem w = worth.get(item.getType());
        if (w == null || w.getSellPrice() == null)
            return null;
        return w;
    }

    /**
     * Appends one line per sold kind to Logs/Sell.log: time, player, amount, item and total.
     */
    public void sellLog(Player player, HashMap<WorthItem, Integer> sold) {
        File file = new File(plugin.getDataFolder(), "Logs" + File.separator + "Sell.log");
        file.getParentFile().mkdirs();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            for (Map.Entry<WorthItem, Integer> one : sold.entrySet()) {
                double total = one.getKey().getSellPrice() == null ? 0D : one.getKey().getSellPrice() * one.getValue();
                out.println("[" + time + "] " + player.getName() + " sold " + one.getValue() + " x " + one.getKey().getMaterial().name() + " for "
                    + plugin.getEconomyManager().format(total));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
