package com.Quarilor.CMI.Modules.SavedInv;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.Items.CMIItemSerializer;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps a copy of a player's inventory from the moment of death in
 * Saves/Inventories/[uuid].yml (the last ten), so it can be given back.
 */
public class SaveInvListener implements Listener {

    private static final int KEEP = 10;

    private final CMI plugin;

    public SaveInvListener(CMI plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        List<String> items = new ArrayList<>();
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] == null || contents[i].getType().isAir())
                continue;
            items.add(i + ";" + CMIItemSerializer.serialize(contents[i]));
        }
        if (items.isEmpty())
            return;
        long time = System.currentTimeMillis();
        File file = new File(plugin.getDataFolder(), "Saves" + File.separator + "Inventories" + File.separator + player.getUniqueId() + ".yml");
        CMIScheduler.runTaskAsynchronously(plugin, () -> save(file, time, items));
    }

    private static synchronized void save(File file, long time, List<String> items) {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("Saves." + time, items);
        ConfigurationSection section = config.getConfigurationSection("Saves");
        if (section != null) {
            List<String> keys = new ArrayList<>(section.getKeys(false));
            keys.sort((a, b) -> Long.compare(Long.parseLong(a), Long.parseLong(b)));
            for (int i = 0; i < keys.size() - KEEP; i++)
                config.set("Saves." + keys.get(i), null);
        }
        try {
            file.getParentFile().mkdirs();
            config.save(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
