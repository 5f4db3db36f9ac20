package com.Quarilor.CMI.Modules.PlayTimeRewards;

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
 * Rewards for play time from Settings/PlayTimeRewards.yml: one-time rewards once a player has
 * played the given minutes, repeatable ones for every interval played. What each player got is
 * kept in Saves/PlayTimeRewardsData.yml. Online players are checked every CheckInterval seconds;
 * with ExcludeAfk players who are away are skipped.
 */
public class PlayTimeRewardManager {

    private static class Reward {
        final String name;
        final long minutes;
        final List<String> commands;

        Reward(String name, long minutes, List<String> commands) {
            this.name = name;
            this.minutes = minutes;
            this.commands = commands;
        }
    }

    private final CMI plugin;
    private final Map<String, Reward> oneTime = new LinkedHashMap<>();
    private final Map<String, Reward> repeatable = new LinkedHashMap<>();
    private boolean excludeAfk = true;
    private int checkInterval = 60;
    private CMITask task = null;

    public PlayTimeRewardManager(CMI plugin) {
        this.plugin = plugin;
    }

    private File getDataFile() {
        return new File(plugin.getDataFolder(), "Saves" + File.separator + "PlayTimeRewardsData.yml");
    }

    /**
     * Reads the rewards and starts the regular check.
     */
    public void load() {
        oneTime.clear();
        repeatable.clear();
        File file = new File(plugin.getDataFolder(), "Settings" + File.separator + "PlayTimeRewards.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        if (!config.getBoolean("Enabled", true))
            return;
        excludeAfk = config.getBoolean("ExcludeAfk", true);
        checkInterval = Math.max(1, config.getInt("CheckInterval", 60));
        read(config.getConfigurationSection("OneTime"), "PlayTime", oneTime);
        read(config.getConfigurationSection("Repeatable"), "Interval", repeatable);

        if (task != null)
            task.cancel();
        task = null;
        if (oneTime.isEmpty() && repeatable.isEmpty())
            return;
        long period = checkInterval * 20L;
        task = CMIScheduler.scheduleSyncRepeatingTask(plugin, this::check, period, period);
    }

    private static void read(ConfigurationSection section, String timeKey, Map<String, Reward> into) {
        if (section == null)
            return;
        for (String name : section.getKeys(false)) {
            long minutes = section.getLong(name + "." + timeKey, 0L);
            if (minutes <= 0)
                continue;
            into.put(name.toLowerCase(), new Reward(name, minutes, new ArrayList<>(section.getStringList(name + ".Commands"))));
        }
    }

    private void give(Player player, Reward reward) {
        List<String> commands = new ArrayList<>();
        for (String one : reward.commands)
            commands.add(one.replace("[playerName]", player.getName()));
        plugin.getSpecializedCommandManager().processCmds(commands, player);
    }

    private void check() {
        File file = getDataFile();
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        boolean changed = false;
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            CMIUser user = plugin.getPlayerManager().getUser(player);
            if (user == null || excludeAfk && user.isAfk())
                continue;
            long minutes = user.getTotalPlayTime(true) / 60000L;
            String base = player.getUniqueId().toString() + ".";
            for (Reward one : oneTime.values()) {
                String path = base + "OneTime." + one.name;
                if (minutes < one.minutes || data.getBoolean(path, false))
                    continue;
                data.set(path, true);
                changed = true;
                give(player, one);
            }
            for (Reward one : repeatable.values()) {
                String path = base + "Repeatable." + one.name;
                long earned = minutes / one.minutes;
                long got = data.getLong(path, -1L);
                if (got < 0) {
                    // the count starts when the player is first seen, earlier time earns nothing
                    data.set(path, earned);
                    changed = true;
                    continue;
                }
                if (earned <= got)
                    continue;
                data.set(path, earned);
                changed = true;
                give(player, one);
            }
        }
        if (!changed)
            return;
        try {
            file.getParentFile().mkdirs();
            data.save(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
