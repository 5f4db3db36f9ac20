package com.Quarilor.CMI.Modules.PlayTimeRewards;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Rewards for play time from Settings/PlayTimeRewards.yml: one-time rewards once a player has
 * played the given minutes, repeatable ones for every interval played. Rewards marked AutoClaim
 * are given by themselves; the others are claimed with prewards. What each player got is kept
 * with the user. Online players are checked every CheckInterval seconds; with ExcludeAfk players
 * who are away get nothing and their away time earns nothing.
 */
public class PlayTimeRewardManager {

    private final CMI plugin;
    /** Repeating rewards by lower case name. */
    private final Map<String, PTRRepeat> repeatable = new LinkedHashMap<>();
    /** One-time rewards by the play time that earns them. */
    private final TreeMap<Long, PTROneTime> oneTime = new TreeMap<>();
    private final Map<UUID, Long> afkActions = new HashMap<>();
    private boolean enabled = true;
    private boolean excludeAfk = true;
    private int checkInterval = 60;
    private int oneTimeAmount = 3;
    private CMITask task = null;

    public PlayTimeRewardManager(CMI plugin) {
	this.plugin = plugin;
    }

    /**
     * Reads the rewards and starts the regular check.
     */
    public void load() {
	oneTime.clear();
	repeatable.clear();
	if (task != null)
	    task.cancel();
	task = null;
	File file = new File(plugin.getDataFolder(), "Settings" + File.separator + "PlayTimeRewards.yml");
	YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
	enabled = config.getBoolean("Enabled", true);
	if (!enabled)
	    return;
	excludeAfk = config.getBoolean("ExcludeAfk", true);
	checkInterval = Math.max(1, config.getInt("CheckInterval", 60));
	oneTimeAmount = Math.max(1, config.getInt("OneTimeAmount", 3));

	ConfigurationSection section = config.getConfigurationSection("OneTime");
	if (section != null) {
	    for (String name : section.getKeys(false)) {
		long minutes = section.getLong(name + ".PlayTime", 0L);
		if (minutes <= 0)
		    continue;
		PTROneTime reward = new PTROneTime(name);
		read(section.getConfigurationSection(name), reward);
		reward.setPayFor(minutes * 60000L);
		// two rewards for the same time can't both be kept by time
		while (oneTime.containsKey(reward.getPayFor()))
		    reward.setPayFor(reward.getPayFor() + 1);
		oneTime.put(reward.getPayFor(), reward);
	    }
	}
	section = config.getConfigurationSection("Repeatable");
	if (section != null) {
	    for (String name : section.getKeys(false)) {
		long minutes = section.getLong(name + ".Interval", 0L);
		if (minutes <= 0)
		    continue;
		PTRRepeat reward = new PTRRepeat(name);
		read(section.getConfigurationSection(name), reward);
		reward.setPayEvery(minutes * 60000L);
		reward.setStackRewards(section.getBoolean(name + ".StackRewards", false));
		repeatable.put(name.toLowerCase(), reward);
	    }
	}

	if (oneTime.isEmpty() && repeatable.isEmpty())
	    return;
	long period = checkInterval * 20L;
	task = CMIScheduler.scheduleSyncRepeatingTask(plugin, this::check, period, period);
    }

    private static void read(ConfigurationSection section, PTRReward reward) {
	reward.setDisplayName(section.getString("DisplayName"));
	reward.setDescription(new ArrayList<>(section.getStringList("Description")));
	reward.setAutoClaim(section.getBoolean("AutoClaim", false));
	reward.setCommands(new ArrayList<>(section.getStringList("Commands")));
    }

    public PTROneTime getOneTimeRewardByName(String name) {
	for (PTROneTime one : oneTime.values()) {
	    if (one.getName().equalsIgnoreCase(name))
		return one;
	}
	return null;
    }

    public PTRRepeat getRepeatingRewardByName(String name) {
	return name == null ? null : repeatable.get(name.toLowerCase());
    }

    /** Repeating rewards by lower case name. */
    public Map<String, PTRRepeat> getRepeatableRewards() {
	return repeatable;
    }

    /** One-time rewards by the play time (milliseconds) that earns them, soonest first. */
    public TreeMap<Long, PTROneTime> getOneTimeRewards() {
	return oneTime;
    }

    /** How many one-time rewards still ahead prewards lists. */
    public int getOneTimeAmount() {
	return oneTimeAmount;
    }

    public boolean isExcludeAfk() {
	return excludeAfk;
    }

    /**
     * When the away time of the user was last taken into account; null when never.
     */
    public Long getAfkAction(CMIUser user) {
	return afkActions.get(user.getUniqueId());
    }

    /** Notes that the user's away time up to now was taken into account. */
    public void updateAfkAction(CMIUser user) {
	afkActions.put(user.getUniqueId(), System.currentTimeMillis());
    }

    /**
     * Gives the due rewards that give themselves, and tells players who have rewards to claim.
     * An away player (with ExcludeAfk) gets nothing, and the time away is taken off the repeating
     * rewards' count.
     */
    private void check() {
	for (Player player : plugin.getServer().getOnlinePlayers()) {
	    CMIUser user = plugin.getPlayerManager().getUser(player);
	    if (user == null)
		continue;
	    long played = user.getTotalPlayTime(true);
	    boolean changed = false;
	    if (excludeAfk && user.isAfk()) {
		Long since = getAfkAction(user);
		long away = System.currentTimeMillis() - (since != null ? since : System.currentTimeMillis() - checkInterval * 1000L);
		updateAfkAction(user);
		for (Map.Entry<PTRRepeat, Long> one : user.getRepeatableRewards().entrySet())
		    one.setValue(Math.min(played, one.getValue() + away));
		plugin.getDbManager().addForPlayTimeRewardSave(user);
		continue;
	    }
	    afkActions.remove(user.getUniqueId());
	    boolean claimable = false;
	    for (PTROneTime one : oneTime.values()) {
		if (one.getPayFor() > played || user.getOneTimeRewards().contains(one))
		    continue;
		if (!one.isAutoClaim()) {
		    claimable = true;
		    continue;
		}
		user.getOneTimeRewards().add(one);
		one.performCommands(player);
		changed = true;
	    }
	    for (PTRRepeat one : repeatable.values()) {
		Long last = user.getRepeatableRewards().get(one);
		if (last == null) {
		    // the count starts when the player is first seen, earlier time earns nothing
		    user.getRepeatableRewards().put(one, played);
		    changed = true;
		    continue;
		}
		long claims = (played - last) / one.getPayEvery();
		if (claims < 1)
		    continue;
		if (!one.isAutoClaim()) {
		    claimable = true;
		    continue;
		}
		for (int i = 0; i < (one.isStackRewards() ? claims : 1); i++)
		    one.performCommands(player);
		user.getRepeatableRewards().put(one, one.isStackRewards() ? last + claims * one.getPayEvery() : played);
		changed = true;
	    }
	    if (changed)
		plugin.getDbManager().addForPlayTimeRewardSave(user);
	    if (claimable)
		CMILC.info("prewards", player, "inform");
	}
    }
}
