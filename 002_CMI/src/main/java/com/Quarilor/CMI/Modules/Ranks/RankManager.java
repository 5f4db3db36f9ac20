package com.Quarilor.CMI.Modules.Ranks;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Ranks from Settings/Ranks.yml and each player's rank (kept in Saves/PlayerRanks.yml; a player
 * without one has the default rank). Players whose next rank ranks up by itself move on once its
 * requirements are met; that is checked every AutoRankupInterval seconds.
 */
public class RankManager {

    private final CMI plugin;
    private final Map<String, CMIRank> ranks = new LinkedHashMap<>();
    private CMIRank defaultRank = null;
    private int autoRankupInterval = 60;
    private CMITask task = null;

    public RankManager(CMI plugin) {
        this.plugin = plugin;
    }

    private File getDataFile() {
        return new File(plugin.getDataFolder(), "Saves" + File.separator + "PlayerRanks.yml");
    }

    /**
     * Reads the ranks. The file comes from the plug-in's defaults when missing.
     */
    public void load() {
        ranks.clear();
        defaultRank = null;
        File file = new File(plugin.getDataFolder(), "Settings" + File.separator + "Ranks.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        autoRankupInterval = Math.max(1, config.getInt("AutoRankupInterval", 60));
        ConfigurationSection section = config.getConfigurationSection("Ranks");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                ConfigurationSection one = section.getConfigurationSection(name);
                if (one == null)
                    continue;
                CMIRank rank = new CMIRank(name);
                rank.setDefaultRank(one.getBoolean("Default", false));
                rank.setAutoRankup(one.getBoolean("AutoRankup", false));
                rank.setPlayTimeMinutes(one.getLong("Requirements.PlayTime", 0L));
                rank.setMoney(one.getDouble("Requirements.Money", 0D));
                rank.setNextRanks(new ArrayList<>(one.getStringList("NextRanks")));
                rank.setCommands(new ArrayList<>(one.getStringList("Commands")));
                ranks.put(name.toLowerCase(), rank);
                if (rank.isDefaultRank() && defaultRank == null)
                    defaultRank = rank;
            }
        }
        plugin.consoleMessage("&3Loaded &6" + ranks.size() + " &3ranks");
    }

    /**
     * Starts the regular check for automatic rank ups.
     */
    public void run() {
        if (task != null)
            task.cancel();
        long period = autoRankupInterval * 20L;
        task = CMIScheduler.scheduleSyncRepeatingTask(plugin, this::autoRecheck, period, period);
    }

    private CMIRank getRankOf(CMIUser user) {
        YamlConfiguration data = YamlConfiguration.loadConfiguration(getDataFile());
        String name = data.getString(user.getUniqueId().toString());
        CMIRank rank = name == null ? null : ranks.get(name.toLowerCase());
        return rank == null ? defaultRank : rank;
    }

    private void setRankOf(CMIUser user, CMIRank rank) {
        File file = getDataFile();
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        data.set(user.getUniqueId().toString(), rank.getName());
        try {
            file.getParentFile().mkdirs();
            data.save(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean meets(CMIUser user, CMIRank rank) {
        if (user.getTotalPlayTime(true) < rank.getPlayTimeMinutes() * 60000L)
            return false;
        return rank.getMoney() <= 0 || user.hasMoney(rank.getMoney());
    }

    /**
     * Moves every online player up to an automatic next rank whose requirements are met (money
     * is taken, the rank's commands run).
     */
    public void autoRecheck() {
        if (ranks.isEmpty())
            return;
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            CMIUser user = plugin.getPlayerManager().getUser(player);
            if (user == null)
                continue;
            CMIRank current = getRankOf(user);
            if (current == null)
                continue;
            for (String next : current.getNextRanks()) {
                CMIRank rank = ranks.get(next.toLowerCase());
                if (rank == null || !rank.isAutoRankup() || !meets(user, rank))
                    continue;
                if (rank.getMoney() > 0)
                    user.withdraw(rank.getMoney());
                setRankOf(user, rank);
                List<String> commands = new ArrayList<>();
                for (String one : rank.getCommands())
                    commands.add(one.replace("[playerName]", player.getName()).replace("[rankName]", rank.getName()));
                plugin.getSpecializedCommandManager().processCmds(commands, player);
                break;
            }
        }
    }
}
