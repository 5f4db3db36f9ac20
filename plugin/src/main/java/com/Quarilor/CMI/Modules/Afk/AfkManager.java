package com.Quarilor.CMI.Modules.Afk;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.events.CMIAfkEnterEvent;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Afk: announces players going afk and coming back, and puts players who did nothing for the
 * trigger time into afk mode. Settings come from Settings/Afk.yml (written with its defaults when
 * missing).
 */
public class AfkManager {

    private CMI plugin;
    private long awayTrigerTime = 300 * 1000L;
    private boolean autoAfk = true;
    private boolean broadcast = true;
    private boolean disableOnCommand = true;
    private String enterMessage = "&7[playerDisplayName] &eis now afk";
    private String leaveMessage = "&7[playerDisplayName] &eis no longer afk";
    /** Player -> time of the last thing the player did. */
    private final Map<UUID, Long> lastAction = new ConcurrentHashMap<UUID, Long>();

    public AfkManager(CMI plugin) {
	this.plugin = plugin;
	loadConfig();
	if (autoAfk)
	    CMIScheduler.scheduleSyncRepeatingTask(plugin, this::checkAll, 20L, 20L);
    }

    public void loadConfig() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "Afk.yml"));
	c.addComment("AutoAfk", "Players who do nothing for AwayTrigerTime seconds go afk");
	autoAfk = c.get("AutoAfk", true);
	awayTrigerTime = c.get("AwayTrigerTime", 300) * 1000L;
	c.addComment("Broadcast", "Everybody is told when someone goes afk or comes back; otherwise only that player");
	broadcast = c.get("Broadcast", true);
	c.addComment("DisableOnCommand", "A player who uses a command (here or on another server of the network) is no longer afk");
	disableOnCommand = c.get("DisableOnCommand", true);
	c.addComment("PreventDamage", "Players who are afk are spared harmful lingering potion clouds");
	preventDamage = c.get("PreventDamage", true);
	c.addComment("Messages.Enter", "[playerName] and [playerDisplayName] are filled in");
	enterMessage = c.get("Messages.Enter", enterMessage);
	leaveMessage = c.get("Messages.Leave", leaveMessage);
	c.save();
    }

    /**
     * Whether using a command ends afk mode.
     */
    public boolean isDisableOnCommand() {
	return disableOnCommand;
    }

    private boolean preventDamage = true;

    /** Whether afk players are spared harm. */
    public boolean isPreventDamage() {
	return preventDamage;
    }

    /** The online players who are afk now. */
    public java.util.Set<UUID> getAfkPlayers() {
	java.util.Set<UUID> afk = new java.util.HashSet<UUID>();
	for (Player one : Bukkit.getOnlinePlayers()) {
	    CMIUser user = plugin.getPlayerManager().getUser(one);
	    if (user != null && user.isAfk())
		afk.add(one.getUniqueId());
	}
	return afk;
    }

    /**
     * How long a player has to do nothing before going afk, in milliseconds.
     */
    public long getAwayTrigerTime() {
	return awayTrigerTime;
    }

    /**
     * When the user last did something (milliseconds), or null when not known.
     */
    public Long getLastAction(CMIUser user) {
	return user == null ? null : lastAction.get(user.getUniqueId());
    }

    /**
     * Notes that the user just did something; an afk user comes back.
     */
    public void updateUser(CMIUser user) {
	if (user == null)
	    return;
	lastAction.put(user.getUniqueId(), System.currentTimeMillis());
	if (user.isAfk())
	    user.setAfk(false, CMIAfkEnterEvent.AfkType.auto);
    }

    /**
     * Announces that the user went afk.
     */
    public void setAfk(CMIUser user, CMIAfkEnterEvent.AfkType type) {
	announce(user, enterMessage);
    }

    /**
     * Announces that the user is back.
     */
    public void stopAfk(CMIUser user) {
	lastAction.put(user.getUniqueId(), System.currentTimeMillis());
	announce(user, leaveMessage);
    }

    private void announce(CMIUser user, String message) {
	Snd snd = new Snd().setSender(user).setTarget(user);
	String msg = plugin.getLM().updateSnd(snd, message);
	if (broadcast)
	    CMILC.broadcastMessage(msg);
	else
	    CMILC.sendMessage(user, msg);
    }

    private void checkAll() {
	if (!autoAfk)
	    return;
	long now = System.currentTimeMillis();
	for (Player one : Bukkit.getOnlinePlayers()) {
	    CMIUser user = plugin.getPlayerManager().getUser(one);
	    if (user == null || user.isAfk())
		continue;
	    Long last = lastAction.get(one.getUniqueId());
	    if (last == null) {
		lastAction.put(one.getUniqueId(), now);
		continue;
	    }
	    if (now - last >= awayTrigerTime)
		user.setAfk(true, CMIAfkEnterEvent.AfkType.auto);
	}
    }
}
