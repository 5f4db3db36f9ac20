package com.Quarilor.CMI.Modules.Jail;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.ModuleHandling.CMIModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Jails, read from Saves/Jails.yml (cells as world;x;y;z;yaw;pitch under Jails.[name].Cells.[id]),
 * and the jail settings from Settings/Jail.yml. A jailed player is kept in a cell, sees the time
 * left in a boss bar and is let out when the time is over.
 */
public class JailManager {

    private CMI plugin;
    private final Map<String, CMIJail> jails = new LinkedHashMap<String, CMIJail>();
    private long defaultTime = 300L;
    private boolean bossBar = true;
    private int cellRange = 5;
    private List<String> allowedCommands = new ArrayList<String>();
    private final Map<UUID, BossBar> bars = new ConcurrentHashMap<UUID, BossBar>();
    private CMITask task;
    private boolean listenerRegistered = false;

    public JailManager(CMI plugin) {
	this.plugin = plugin;
    }

    public void load() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "Jail.yml"));
	c.addComment("DefaultTime", "Jail time in seconds when the jail command names none");
	defaultTime = c.get("DefaultTime", 300);
	c.addComment("BossBar", "Jailed players see the time left in a boss bar");
	bossBar = c.get("BossBar", true);
	c.addComment("CellRange", "How far (blocks) a prisoner may get from the cell before being put back");
	cellRange = c.get("CellRange", 5);
	c.addComment("AllowedCommands", "Commands prisoners may still use, such as msg");
	allowedCommands = new ArrayList<String>();
	for (String one : c.get("AllowedCommands", new ArrayList<String>()))
	    allowedCommands.add(one.toLowerCase());
	c.save();

	jails.clear();
	ConfigReader jc = new ConfigReader(new File(plugin.getDataFolder(), "Saves" + File.separator + "Jails.yml"));
	ConfigurationSection section = jc.getC().getConfigurationSection("Jails");
	if (section != null) {
	    for (String name : section.getKeys(false)) {
		CMIJail jail = new CMIJail(name);
		ConfigurationSection cells = section.getConfigurationSection(name + ".Cells");
		if (cells != null) {
		    for (String id : cells.getKeys(false)) {
			try {
			    CMIJailCell cell = CMIJailCell.fromString(jail, Integer.parseInt(id), cells.getString(id));
			    if (cell != null)
				jail.addCell(cell);
			} catch (NumberFormatException e) {
			    plugin.consoleMessage("&cWrong jail cell id " + id + " in jail " + name);
			}
		    }
		}
		jails.put(name.toLowerCase(), jail);
	    }
	}
	jc.save();

	if (!listenerRegistered && CMIModule.jail.isEnabled()) {
	    listenerRegistered = true;
	    Bukkit.getPluginManager().registerEvents(new JailListener(plugin), plugin);
	}
    }

    /**
     * Every jail by its name in lower case.
     */
    public Map<String, CMIJail> getJails() {
	return jails;
    }

    public CMIJail getByName(String name) {
	return name == null ? null : jails.get(name.toLowerCase());
    }

    /**
     * Jail time in seconds used when none is given.
     */
    public Long getDefaultTime() {
	return defaultTime;
    }

    public int getCellRange() {
	return cellRange;
    }

    public boolean isAllowedCommand(String message) {
	String cmd = message.startsWith("/") ? message.substring(1) : message;
	cmd = cmd.toLowerCase();
	for (String one : allowedCommands) {
	    if (cmd.equals(one) || cmd.startsWith(one + " "))
		return true;
	}
	return false;
    }

    /**
     * Jails with a known location, nearest to loc first; jails in other worlds come last.
     */
    public List<CMIJail> getJailsByDistance(Location loc) {
	List<CMIJail> list = new ArrayList<CMIJail>();
	for (CMIJail one : jails.values()) {
	    if (one.getLocation() != null)
		list.add(one);
	}
	if (loc == null || loc.getWorld() == null)
	    return list;
	list.sort(Comparator.comparingDouble(j -> {
	    Location l = j.getLocation();
	    return l.getWorld().equals(loc.getWorld()) ? l.distance(loc) : Double.MAX_VALUE;
	}));
	return list;
    }

    /**
     * Puts the user in the cell with that id (a free cell when null) and moves an online player
     * there. Null when the jail has no such cell.
     */
    public CMIJailCell jail(CMIUser user, CMIJail jail, Integer cellId) {
	if (jail == null)
	    return null;
	CMIJailCell cell = cellId == null ? jail.getFreeCell() : jail.getCells().get(cellId);
	if (cell == null)
	    return null;
	Player player = user.getPlayer(false);
	if (player != null && player.isOnline()) {
	    Location loc = cell.getLocation();
	    if (loc != null)
		player.teleport(loc);
	}
	startTask();
	return cell;
    }

    /**
     * Frees the user's cell, hides the boss bar and moves an online player to the spawn.
     */
    public void unjail(CMIUser user) {
	hideBossBar(user.getUniqueId());
	Player player = user.getPlayer(false);
	if (player != null && player.isOnline() && user.getJailName() != null && !Bukkit.getWorlds().isEmpty())
	    player.teleport(Bukkit.getWorlds().get(0).getSpawnLocation());
    }

    /**
     * Shows (or updates) the boss bar with the user's jail time left.
     */
    public void refreshBossBar(CMIUser user) {
	Player player = user.getPlayer(false);
	if (!bossBar || player == null || !player.isOnline() || !user.isJailed()) {
	    hideBossBar(user.getUniqueId());
	    if (player != null && player.isOnline() && user.isJailed())
		startTask();
	    return;
	}
	String title = CMILC.getIM("jail", "bossbar", "[autoTimeLeft]", CMITimeManager.to24hourShort(user.getJailedForTime()));
	BossBar bar = bars.get(user.getUniqueId());
	if (bar == null) {
	    bar = Bukkit.createBossBar(title, BarColor.RED, BarStyle.SOLID);
	    bar.addPlayer(player);
	    bars.put(user.getUniqueId(), bar);
	} else
	    bar.setTitle(title);
	startTask();
    }

    public void hideBossBar(UUID uuid) {
	BossBar bar = bars.remove(uuid);
	if (bar != null)
	    bar.removeAll();
    }

    /**
     * Puts every online prisoner (back) in a cell and lets out those whose time is over.
     */
    public void recheckAllOnline() {
	for (Player one : Bukkit.getOnlinePlayers()) {
	    CMIUser user = plugin.getPlayerManager().getUser(one);
	    if (user != null)
		recheck(user);
	}
    }

    /**
     * Keeps one online user's jail state right: released when the time is over, else back in the
     * cell when too far from it.
     */
    public void recheck(CMIUser user) {
	if (user.getJailName() == null)
	    return;
	if (!user.isJailed()) {
	    user.unjail();
	    user.addForDelayedSave();
	    CMILC.info("unjail", user, "unjailedTarget");
	    return;
	}
	CMIJail jail = getByName(user.getJailName());
	CMIJailCell cell = user.getCell();
	if (cell == null && jail != null)
	    cell = jail.getFreeCell();
	if (cell == null) {
	    refreshBossBar(user);
	    return;
	}
	Player player = user.getPlayer(false);
	Location loc = cell.getLocation();
	if (player != null && loc != null) {
	    Location at = player.getLocation();
	    if (at.getWorld() == null || !at.getWorld().equals(loc.getWorld()) || at.distance(loc) > cellRange)
		player.teleport(loc);
	}
	refreshBossBar(user);
    }

    /**
     * Once a second: puts prisoners who got away back in the cell, updates the boss bars and lets
     * out prisoners whose time is over. Stops when
     * no online player is jailed.
     */
    private void startTask() {
	if (task != null)
	    return;
	task = CMIScheduler.scheduleSyncRepeatingTask(plugin, () -> {
	    boolean any = false;
	    for (Player one : Bukkit.getOnlinePlayers()) {
		CMIUser user = plugin.getPlayerManager().getUser(one);
		if (user == null || user.getJailName() == null)
		    continue;
		if (!user.isJailed()) {
		    recheck(user);
		    continue;
		}
		any = true;
		recheck(user);
	    }
	    if (!any && task != null) {
		task.cancel();
		task = null;
	    }
	}, 20L, 20L);
    }
}
