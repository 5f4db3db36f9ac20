package com.Quarilor.CMI.Containers;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.ModuleHandling.CMIModule;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;

import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Players coming and going: refuses banned players at login, makes or updates the user on join
 * (login time, address, name, flight left from before) and writes the user on quit.
 */
public class CMIPlayerConnection implements Listener {

    private final CMI plugin;

    public CMIPlayerConnection() {
	this.plugin = CMI.getInstance();
    }

    /** The game connection of the online player, for sending it what only it sees; null when offline. */
    public static net.minecraft.server.network.ServerGamePacketListenerImpl getConnection(Player player) {
	if (!(player instanceof org.bukkit.craftbukkit.entity.CraftPlayer) || !player.isOnline() || ((org.bukkit.craftbukkit.entity.CraftPlayer) player).getHandle() == null)
	    return null;
	return ((org.bukkit.craftbukkit.entity.CraftPlayer) player).getHandle().connection;
    }

    /**
     * A banned user is refused with the ban text, a user logging in from an address its account is
     * not locked to with the lockip text, anyone without the bypass permission in maintenance mode
     * with the maintenance text; a player the server refuses for its address ban gets the address
     * ban text.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLogin(PlayerLoginEvent event) {
	Player player = event.getPlayer();
	CMIUser user = plugin.getPlayerManager().getUser(player.getUniqueId());
	if (user != null && user.isBanned()) {
	    event.disallow(PlayerLoginEvent.Result.KICK_BANNED, user.getBanEntry().getBanMessage());
	    return;
	}
	// An account locked to some addresses (lockip) can't log in from any other
	if (user != null && !user.getLockedIps().isEmpty() && event.getAddress() != null && !user.getLockedIps().contains(event.getAddress().getHostAddress())) {
	    event.disallow(PlayerLoginEvent.Result.KICK_OTHER, CMILC.getIM("lockip", "CantLogin"));
	    return;
	}
	// In maintenance mode only players with the bypass permission get in
	if (event.getResult() == PlayerLoginEvent.Result.ALLOWED && plugin.getConfigManager().isMaintenance() && !com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm.command_maintenance_bypass.hasPermission(player)) {
	    String message = plugin.getConfigManager().getMaintenanceMessage();
	    event.disallow(PlayerLoginEvent.Result.KICK_OTHER, message == null ? CMILC.getIM("maintenance", "feedback") : message);
	    return;
	}
	if (event.getResult() != PlayerLoginEvent.Result.KICK_BANNED || event.getAddress() == null)
	    return;
	CMIBanEntry ipBan = CMIBanRecords.getBanEntryByIP(event.getAddress().getHostAddress());
	if (ipBan != null)
	    event.setKickMessage(CMIBanEntry.getIpBanMessage(ipBan));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
	Player player = event.getPlayer();
	if (player.hasMetadata("NPC"))
	    return;

	CMIUser user = plugin.getPlayerManager().getUser(player);
	if (user == null)
	    return;

	user.onLogin(player);

	if (user.getNickName() != null)
	    user.updateDisplayName(true);
	// The name plate lives in a scoreboard team, which the server does not keep
	if (user.getNamePlatePrefix() != null || user.getNamePlateSuffix() != null || user.getNamePlateNameColor() != null || user.getGlow() != null || !user.isCollidable())
	    user.reapplyNamePlate();

	// Temporary flight carries over while its time runs
	long now = System.currentTimeMillis();
	if (user.getTfly() > now)
	    player.setAllowFlight(true);
	else if (user.getTfly() != 0L)
	    user.setTfly(0L);
	if (user.getTgod() != 0L && user.getTgod() <= now)
	    user.setTgod(0L);

	// Flight given by a command while the player was away
	if (user.isHadAllowFlight()) {
	    player.setAllowFlight(true);
	    if (user.isWasFlying())
		player.setFlying(true);
	    user.setHadAllowFlight(false);
	    user.setWasFlying(false);
	    user.setFlying(false);
	}

	if (user.getAlertUntil() > now)
	    informAlert(user);

	// A vanished player stays hidden, and the players vanished before stay hidden from this one
	if (CMIModule.vanish.isEnabled()) {
	    for (Player one : Bukkit.getOnlinePlayers()) {
		CMIUser other = plugin.getPlayerManager().getUser(one.getUniqueId());
		if (other != null && other.isVanished())
		    plugin.getVanishManager().applyVanish(other);
	    }
	}

	user.addForDelayedSave();
    }

    /**
     * Tells the staff online (those who may use the alert command) and the console that an
     * alerted player joined.
     */
    private void informAlert(CMIUser user) {
	Snd snd = new Snd().setSender(user).setTarget(user);
	String reason = user.getAlertReason() == null ? "" : CMILC.getIM("alert", "reason", "[reason]", user.getAlertReason());
	for (Player one : Bukkit.getOnlinePlayers()) {
	    if (one.getUniqueId().equals(user.getUniqueId()) || !PermissionsManager.CMIPerm.command_$1.hasPermission(one, "alert"))
		continue;
	    for (String line : CMILC.getIML("alert", "inform", snd, "[name]", user.getName()))
		CMILC.sendMessage(one, line);
	    if (!reason.isEmpty())
		CMILC.sendMessage(one, reason);
	}
	for (String line : CMILC.getIML("alert", "inform", snd, "[name]", user.getName()))
	    CMILC.sendMessage(Bukkit.getConsoleSender(), line);
	if (!reason.isEmpty())
	    CMILC.sendMessage(Bukkit.getConsoleSender(), reason);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
	Player player = event.getPlayer();
	CMIUser user = plugin.getPlayerManager().getUser(player.getUniqueId());
	if (user == null)
	    return;
	user.onLogoff(player);
	// Region-threaded servers write it off the region thread (PlayerFoliaEventListener)
	if (!Version.isFolia())
	    plugin.getDbManager().saveUser(user);
    }
}
