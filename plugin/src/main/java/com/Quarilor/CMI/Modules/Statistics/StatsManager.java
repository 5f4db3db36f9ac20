package com.Quarilor.CMI.Modules.Statistics;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMILeaderboard;
import com.Quarilor.CMI.Containers.CMIUser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * The statistics the stats command shows and statsedit changes, mapped to the server's own (whose
 * names changed between versions), and the play time top list, gathered in the background.
 */
public class StatsManager {

    /** What a statistic counts: time (kept in ticks, shown in milliseconds), distance (cm) or a count. */
    public enum svt {
	Time, Distance, Count;
    }

    /** What a statistic is counted per: nothing, a block, an item or an entity type. */
    public enum CMIType {
	None, Block, Item, Entity;
    }

    /**
     * Statistics, in the order the stats command shows its sections. A section statistic names the
     * server statistic whose section the stats command prints for it; the others can be changed
     * with statsedit. TRAVEL is every distance travelled together.
     */
    public enum CMIStatistic {
	PLAY_ONE_TICK("Play time", svt.Time, CMIType.None, true, "PLAY_ONE_MINUTE", "PLAY_ONE_TICK"),
	TIME_SINCE_DEATH("Time since death", svt.Time, CMIType.None, true, "TIME_SINCE_DEATH"),
	TRAVEL("Travel", svt.Distance, CMIType.None, true),
	DAMAGE_DEALT("Damage", svt.Count, CMIType.None, true, "DAMAGE_DEALT"),
	MOB_KILLS("Kills", svt.Count, CMIType.None, true, "MOB_KILLS"),
	MINE_BLOCK("Mined", svt.Count, CMIType.Block, true, "MINE_BLOCK"),
	DROP("Items", svt.Count, CMIType.Item, true, "DROP"),
	CHEST_OPENED("Opened", svt.Count, CMIType.None, true, "CHEST_OPENED"),
	BEACON_INTERACTION("Interacted", svt.Count, CMIType.None, true, "BEACON_INTERACTION"),
	DISPENSER_INSPECTED("Inspected", svt.Count, CMIType.None, true, "DISPENSER_INSPECTED"),
	DEATHS("Deaths", svt.Count, CMIType.None, false, "DEATHS"),
	PLAYER_KILLS("Player kills", svt.Count, CMIType.None, false, "PLAYER_KILLS"),
	DAMAGE_TAKEN("Damage taken", svt.Count, CMIType.None, false, "DAMAGE_TAKEN"),
	JUMP("Jumps", svt.Count, CMIType.None, false, "JUMP"),
	LEAVE_GAME("Games quit", svt.Count, CMIType.None, false, "LEAVE_GAME"),
	SLEEP_IN_BED("Sleep in bed", svt.Count, CMIType.None, false, "SLEEP_IN_BED"),
	SNEAK_TIME("Sneak time", svt.Time, CMIType.None, false, "SNEAK_TIME"),
	WALK_ONE_CM("Walked", svt.Distance, CMIType.None, false, "WALK_ONE_CM"),
	SPRINT_ONE_CM("Sprinted", svt.Distance, CMIType.None, false, "SPRINT_ONE_CM"),
	SWIM_ONE_CM("Swum", svt.Distance, CMIType.None, false, "SWIM_ONE_CM"),
	FLY_ONE_CM("Flown", svt.Distance, CMIType.None, false, "FLY_ONE_CM"),
	USE_ITEM("Used", svt.Count, CMIType.Item, false, "USE_ITEM"),
	BREAK_ITEM("Broken", svt.Count, CMIType.Item, false, "BREAK_ITEM"),
	CRAFT_ITEM("Crafted", svt.Count, CMIType.Item, false, "CRAFT_ITEM"),
	PICKUP("Picked up", svt.Count, CMIType.Item, false, "PICKUP"),
	KILL_ENTITY("Killed", svt.Count, CMIType.Entity, false, "KILL_ENTITY"),
	ENTITY_KILLED_BY("Killed by", svt.Count, CMIType.Entity, false, "ENTITY_KILLED_BY");

	private final String name;
	private final svt type;
	private final CMIType subType;
	private final boolean section;
	private final String[] serverNames;

	CMIStatistic(String name, svt type, CMIType subType, boolean section, String... serverNames) {
	    this.name = name;
	    this.type = type;
	    this.subType = subType;
	    this.section = section;
	    this.serverNames = serverNames;
	}

	public String getName() {
	    return name;
	}

	public svt getType() {
	    return type;
	}

	/** What the statistic is counted per. */
	public CMIType getSubType() {
	    return subType;
	}

	/** The server statistic behind it; null for one made of several (TRAVEL) or missing on this server. */
	public Statistic getBukkitStat() {
	    for (String one : serverNames) {
		try {
		    return Statistic.valueOf(one);
		} catch (IllegalArgumentException e) {
		}
	    }
	    return null;
	}
    }

    /** The distances that make up TRAVEL. */
    private static final String[] TRAVEL_STATS = { "WALK_ONE_CM", "SPRINT_ONE_CM", "CROUCH_ONE_CM", "SWIM_ONE_CM", "FALL_ONE_CM", "CLIMB_ONE_CM",
	"FLY_ONE_CM", "WALK_UNDER_WATER_ONE_CM", "MINECART_ONE_CM", "BOAT_ONE_CM", "PIG_ONE_CM", "HORSE_ONE_CM", "AVIATE_ONE_CM", "STRIDER_ONE_CM" };

    private final CMI plugin;
    private volatile boolean dataLoaded = false;
    private volatile boolean scanning = false;
    private CMILeaderboard<Long> leaderboard;

    public StatsManager(CMI plugin) {
	this.plugin = plugin;
	loadStats();
    }

    /**
     * Whether the play time top list is ready.
     */
    public boolean isDataLoaded() {
	return dataLoaded;
    }

    /**
     * Whether the users' play times are being gathered right now.
     */
    public boolean isScanning() {
	return scanning;
    }

    /**
     * Gathers every user's play time for the top list in the background; done once the future
     * completes.
     */
    public synchronized CompletableFuture<Void> loadStats() {
	scanning = true;
	return CompletableFuture.runAsync(() -> {
	    try {
		getLeaderboard().rebuild();
		dataLoaded = true;
	    } finally {
		scanning = false;
	    }
	});
    }

    /**
     * Users by total play time, longest first, read again each time it is asked for once loaded.
     */
    public synchronized CMILeaderboard<Long> getLeaderboard() {
	if (leaderboard == null)
	    leaderboard = new CMILeaderboard<Long>(() -> {
		Map<UUID, Long> values = new LinkedHashMap<>();
		for (CMIUser one : plugin.getPlayerManager().getAllUsers().values())
		    values.put(one.getUniqueId(), one.getTotalPlayTime(true));
		return values;
	    });
	else if (dataLoaded && !leaderboard.isBuilding())
	    leaderboard.rebuild();
	return leaderboard;
    }

    /**
     * The server statistic whose stats section shows this statistic, or null when it has none on
     * this server (TRAVEL is shown in the walking section).
     */
    public Statistic getStatistic(CMIStatistic stat) {
	if (!stat.section)
	    return null;
	if (stat == CMIStatistic.TRAVEL)
	    return Statistic.WALK_ONE_CM;
	return stat.getBukkitStat();
    }

    /**
     * The statistic by its name here or by the server's name of it (any case); null for none.
     */
    public CMIStatistic getStatisticByName(String name) {
	if (name == null)
	    return null;
	for (CMIStatistic one : CMIStatistic.values()) {
	    if (one.name().equalsIgnoreCase(name))
		return one;
	}
	for (CMIStatistic one : CMIStatistic.values()) {
	    for (String server : one.serverNames) {
		if (server.equalsIgnoreCase(name))
		    return one;
	    }
	}
	return null;
    }

    /**
     * The online player's value of the statistic, as the server counts it (time in ticks); for a
     * sub type ("none" for none) the count of that block, item or entity type. Null when the
     * statistic or the sub type is not known here.
     */
    public Long getValue(Player player, CMIStatistic stat, String subType) {
	if (player == null || stat == null)
	    return null;
	try {
	    if (stat == CMIStatistic.TRAVEL) {
		long total = 0L;
		for (String one : TRAVEL_STATS) {
		    try {
			total += player.getStatistic(Statistic.valueOf(one));
		    } catch (IllegalArgumentException e) {
		    }
		}
		return total;
	    }
	    Statistic bukkit = stat.getBukkitStat();
	    if (bukkit == null)
		return null;
	    boolean none = subType == null || subType.equalsIgnoreCase("none");
	    switch (bukkit.getType()) {
	    case UNTYPED:
		return (long) player.getStatistic(bukkit);
	    case BLOCK:
	    case ITEM: {
		if (none)
		    return null;
		Material material = Material.matchMaterial(subType);
		return material == null ? null : (long) player.getStatistic(bukkit, material);
	    }
	    case ENTITY: {
		if (none)
		    return null;
		EntityType type = EntityType.valueOf(subType.toUpperCase());
		return (long) player.getStatistic(bukkit, type);
	    }
	    default:
		return null;
	    }
	} catch (IllegalArgumentException e) {
	    return null;
	}
    }

    public boolean changeTo(Player player, CMIStatistic stat, String subType, int value) {
	return changeTo(player, stat, subType, (Long) (long) value);
    }

    /**
     * Sets the online player's statistic (time in ticks) to the value, at least 0 and at most the
     * largest whole number the server keeps. False when the statistic can't be set this way (one
     * made of several, a missing or wrong sub type) or the player is offline.
     */
    public boolean changeTo(Player player, CMIStatistic stat, String subType, Long value) {
	if (player == null || !player.isOnline() || stat == null || value == null)
	    return false;
	Statistic bukkit = stat.getBukkitStat();
	if (bukkit == null)
	    return false;
	int v = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, value));
	boolean none = subType == null || subType.equalsIgnoreCase("none");
	try {
	    switch (bukkit.getType()) {
	    case UNTYPED:
		player.setStatistic(bukkit, v);
		return true;
	    case BLOCK:
	    case ITEM: {
		Material material = none ? null : Material.matchMaterial(subType);
		if (material == null)
		    return false;
		player.setStatistic(bukkit, material, v);
		return true;
	    }
	    case ENTITY:
		if (none)
		    return false;
		player.setStatistic(bukkit, EntityType.valueOf(subType.toUpperCase()), v);
		return true;
	    default:
		return false;
	    }
	} catch (IllegalArgumentException e) {
	    return false;
	}
    }
}
