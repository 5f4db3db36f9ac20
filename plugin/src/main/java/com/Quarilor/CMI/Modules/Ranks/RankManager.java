package com.Quarilor.CMI.Modules.Ranks;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Ranks from Settings/Ranks.yml. Each user keeps the name of its rank (saved with the user); a
 * user without one has the default rank. Players whose next rank ranks up by itself move on once
 * its requirements are met; that is checked every AutoRankupInterval seconds.
 */
public class RankManager {

    /** Why a player can't rank up: the first requirement not met, or None. */
    public enum rankupFailType {
	None, Money, Exp, Votes, Stats, Perm, Items;
    }

    private static final String MET = "&a";
    private static final String NOT_MET = "&c";

    private final CMI plugin;
    private final Map<String, CMIRank> ranks = new LinkedHashMap<>();
    private CMIRank defaultRank = null;
    private int autoRankupInterval = 60;
    private boolean listSamePathOnly = false;
    private boolean permissionCheck = false;
    private boolean progressBar = true;
    private CMITask task = null;

    public RankManager(CMI plugin) {
	this.plugin = plugin;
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
	listSamePathOnly = config.getBoolean("ListSamePathOnly", false);
	permissionCheck = config.getBoolean("PermissionCheck", false);
	progressBar = config.getBoolean("ProgressBar", true);
	ConfigurationSection section = config.getConfigurationSection("Ranks");
	if (section != null) {
	    for (String name : section.getKeys(false)) {
		ConfigurationSection one = section.getConfigurationSection(name);
		if (one == null)
		    continue;
		CMIRank rank = new CMIRank(name);
		rank.setDisplayName(one.getString("DisplayName"));
		rank.setDefaultRank(one.getBoolean("Default", false));
		rank.setAutoRankup(one.getBoolean("AutoRankup", false));
		rank.setRankUpConfirmation(one.getBoolean("Confirmation", false));
		rank.setMoney(one.getDouble("Requirements.Money", 0D));
		rank.setExp(one.getLong("Requirements.Exp", 0L));
		rank.setVotes(one.getInt("Requirements.Votes", 0));
		rank.setPlayTimeMinutes(one.getLong("Requirements.PlayTime", 0L));
		rank.setPermissions(new ArrayList<>(one.getStringList("Requirements.Permissions")));
		Map<Material, Integer> items = new LinkedHashMap<>();
		for (String item : one.getStringList("Requirements.Items")) {
		    String[] split = item.split(":");
		    Material material = Material.matchMaterial(split[0]);
		    if (material == null) {
			plugin.consoleMessage("&cUnknown item (" + item + ") for rank " + name);
			continue;
		    }
		    int amount = 1;
		    try {
			amount = split.length > 1 ? Integer.parseInt(split[1]) : 1;
		    } catch (NumberFormatException e) {
			plugin.consoleMessage("&cInvalid item amount (" + item + ") for rank " + name);
		    }
		    items.merge(material, Math.max(1, amount), Integer::sum);
		}
		rank.setItems(items);
		rank.setTake(one.getBoolean("Take.Money", true), one.getBoolean("Take.Exp", true), one.getBoolean("Take.Items", true));
		rank.setNextRankNames(new ArrayList<>(one.getStringList("NextRanks")));
		rank.setCommands(new ArrayList<>(one.getStringList("Commands")));
		rank.setRankDownCommands(new ArrayList<>(one.getStringList("RankDownCommands")));
		ranks.put(name.toLowerCase(), rank);
		if (rank.isDefaultRank() && defaultRank == null)
		    defaultRank = rank;
	    }
	}
	if (defaultRank == null && !ranks.isEmpty())
	    defaultRank = ranks.values().iterator().next();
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

    /** The rank of that name (any case); null for none. */
    public CMIRank getRank(String name) {
	return name == null ? null : ranks.get(name.toLowerCase());
    }

    /** Every rank by its lower case name, in the order of the file. */
    public Map<String, CMIRank> getRanks() {
	return ranks;
    }

    /** The rank of players who have none yet. */
    public CMIRank getDefaultRank() {
	return defaultRank;
    }

    /** Whether the rank list shows only the ranks on the player's own path. */
    public boolean isListSamePathOnly() {
	return listSamePathOnly;
    }

    /**
     * Whether a player given the permission cmi.rank.NAME has that rank (the last such rank of the
     * file wins).
     */
    public boolean isPermissionCheck() {
	return permissionCheck;
    }

    public boolean isProgressBar() {
	return progressBar;
    }

    /**
     * With permission checks on, the last rank of the file whose cmi.rank.NAME permission is given
     * to the online user (not by being an operator); else null.
     */
    public CMIRank getRankByPermission(CMIUser user) {
	Player player = user.getPlayer(false);
	if (!permissionCheck || player == null)
	    return null;
	CMIRank found = null;
	for (CMIRank one : ranks.values()) {
	    String perm = "cmi.rank." + one.getName().toLowerCase();
	    if (player.isPermissionSet(perm) && player.hasPermission(perm))
		found = one;
	}
	return found;
    }

    /**
     * How far the user is towards the rank's requirements, in percent (each requirement counts
     * the same; 100 for a rank without any).
     */
    public Double getOverallDonePercentage(CMIUser user, CMIRank rank) {
	List<Double> parts = new ArrayList<>();
	if (rank.getMoney() > 0)
	    parts.add(user.getBalance() / rank.getMoney());
	if (rank.getExp() > 0)
	    parts.add(user.getTotalExp() / (double) rank.getExp());
	if (rank.getVotes() > 0)
	    parts.add(user.getVotifierVotes() / (double) rank.getVotes());
	if (rank.getPlayTimeMinutes() > 0)
	    parts.add(user.getTotalPlayTime(true) / (rank.getPlayTimeMinutes() * 60000D));
	Player player = user.getPlayer(false);
	for (String one : rank.getPermissions())
	    parts.add(player != null && player.hasPermission(one) ? 1D : 0D);
	for (Map.Entry<Material, Integer> one : rank.getItems().entrySet())
	    parts.add(CMIRank.countItems(player, one.getKey()) / (double) one.getValue());
	if (parts.isEmpty())
	    return 100D;
	double sum = 0D;
	for (Double one : parts)
	    sum += Math.min(1D, Math.max(0D, one));
	return sum * 100D / parts.size();
    }

    private static String color(boolean met) {
	return met ? MET : NOT_MET;
    }

    public void listMoneyRequirements(CommandSender sender, CMIUser user, CMIRank rank) {
	if (rank.getMoney() <= 0)
	    return;
	CMILC.info("rankinfo", sender, "requiredMoney", "[color]", color(user.hasMoney(rank.getMoney())), "[current]",
	    plugin.getEconomyManager().format(user.getBalance()), "[needed]", plugin.getEconomyManager().format(rank.getMoney()));
    }

    public void listExpRequirements(CommandSender sender, CMIUser user, CMIRank rank) {
	if (rank.getExp() <= 0)
	    return;
	CMILC.info("rankinfo", sender, "requiredExp", "[color]", color(user.getTotalExp() >= rank.getExp()), "[current]", user.getTotalExp(), "[needed]",
	    rank.getExp());
    }

    public void listVoteRequirements(CommandSender sender, CMIUser user, CMIRank rank) {
	if (rank.getVotes() <= 0)
	    return;
	CMILC.info("rankinfo", sender, "requiredVotes", "[color]", color(user.getVotifierVotes() >= rank.getVotes()), "[current]", user.getVotifierVotes(),
	    "[needed]", rank.getVotes());
    }

    /**
     * The play time the rank asks for, as a statistic line.
     */
    public void listStatsRequirements(CommandSender sender, CMIUser user, CMIRank rank) {
	if (rank.getPlayTimeMinutes() <= 0)
	    return;
	long played = user.getTotalPlayTime(true);
	long needed = rank.getPlayTimeMinutes() * 60000L;
	CMILC.info("rankinfo", sender, "requiredStats", "[name]", CMILC.getIM("stats", "Statistics.PLAY_ONE_TICK"), "[extra]", "", "[color]",
	    color(played >= needed), "[current]", CMITimeManager.to24hourShort(played), "[needed]", CMITimeManager.to24hourShort(needed));
    }

    public void listPermRequirements(CommandSender sender, CMIUser user, CMIRank rank) {
	if (rank.getPermissions().isEmpty())
	    return;
	Player player = user.getPlayer(false);
	StringBuilder sb = new StringBuilder(CMILC.getIM("rankinfo", "requiredPerm"));
	boolean first = true;
	for (String one : rank.getPermissions()) {
	    sb.append(first ? "" : ", ").append(color(player != null && player.hasPermission(one))).append(one);
	    first = false;
	}
	CMILC.sendMessage(sender, sb.toString());
    }

    /**
     * Ranks here have no requirements read by outside placeholders (no placeholder plug-in is
     * present), so nothing is listed.
     */
    public void listPlaceholderRequirements(CommandSender sender, CMIUser user, CMIRank rank) {
    }

    /** Ranks here have no mcMMO skill requirements (that plug-in is not present). */
    public void listMcmmoRequirements(CommandSender sender, CMIUser user, CMIRank rank) {
    }

    /** Ranks here have no AureliumSkills requirements (that plug-in is not present). */
    public void listAureliumRequirements(CommandSender sender, CMIUser user, CMIRank rank) {
    }

    /** Ranks here have no AuraSkills requirements (that plug-in is not present). */
    public void listAuraSkillsRequirements(CommandSender sender, CMIUser user, CMIRank rank) {
    }

    /** Ranks here have no Jobs requirements (that plug-in is not present). */
    public void listJobsRequirements(CommandSender sender, CMIUser user, CMIRank rank) {
    }

    public void listItemRequirements(CommandSender sender, CMIUser user, CMIRank rank) {
	if (rank.getItems().isEmpty())
	    return;
	Player player = user.getPlayer(false);
	RawMessage rm = new RawMessage();
	rm.addText(CMILC.getIM("rankinfo", "requiredItem"));
	boolean first = true;
	for (Map.Entry<Material, Integer> one : rank.getItems().entrySet()) {
	    int have = CMIRank.countItems(player, one.getKey());
	    CMIItemStack item = CMILib.getInstance().getItemManager().getItem(one.getKey());
	    String name = item == null ? one.getKey().name() : item.getRealName();
	    String c = color(have >= one.getValue());
	    rm.addText((first ? "" : " ") + CMILC.getIM("rankinfo", "requiredItemsList", "[color]", c, "[name]", name))
		.addHover(CMILC.getIM("rankinfo", "requiredItemListHover", "[color]", c, "[current]", have, "[needed]", one.getValue()));
	    first = false;
	}
	rm.show(sender);
    }

    /**
     * Moves every online player up to an automatic next rank whose requirements are met (the costs
     * are taken, the rank's commands run).
     */
    public void autoRecheck() {
	if (ranks.isEmpty())
	    return;
	for (Player player : plugin.getServer().getOnlinePlayers()) {
	    CMIUser user = plugin.getPlayerManager().getUser(player);
	    if (user == null)
		continue;
	    CMIRank current = user.getRank();
	    if (current == null)
		continue;
	    for (CMIRank rank : current.getNextValidRankUps(user)) {
		if (!rank.isAutoRankup())
		    continue;
		user.setRank(rank);
		rank.finalizeRankup(user);
		break;
	    }
	}
    }
}
