/*
 * Each handler looks the CMIUser up through the player manager and does nothing when there is
 * none. The jail rules themselves come from JailManager: the allowed command list, the recheck on
 * join and the boss bar map cleared on quit. JailManager.load registers one instance, and only
 * when the jail module is enabled.
 */
package com.Quarilor.CMI.Modules.Jail;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;

import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Keeps prisoners in: no chat, only the allowed commands, back in the cell on join and respawn.
 */
public class JailListener implements Listener {

    private CMI plugin;

    public JailListener(CMI plugin) {
	this.plugin = plugin;
    }

    @SuppressWarnings("deprecation")
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
	CMIUser user = plugin.getPlayerManager().getUser(event.getPlayer());
	if (user == null || !user.isJailed())
	    return;
	event.setCancelled(true);
	CMILC.info("jail", event.getPlayer(), "cantTalk");
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
	CMIUser user = plugin.getPlayerManager().getUser(event.getPlayer());
	// The message is matched with its leading slash stripped and in lower case. So "/MSG Bob hi"
	// passes when "msg" is allowed, since it starts with "msg ", while "/msgx" does not.
	if (user == null || !user.isJailed() || plugin.getJailManager().isAllowedCommand(event.getMessage()))
	    return;
	event.setCancelled(true);
	CMILC.info("jail", event.getPlayer(), "noCommand");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
	CMIUser user = plugin.getPlayerManager().getUser(event.getPlayer());
	// Tests the jail name rather than isJailed, so a player whose time ran out while offline still
	// reaches recheck, which then releases them.
	if (user == null || user.getJailName() == null)
	    return;
	CMIScheduler.runTaskLater(plugin, () -> plugin.getJailManager().recheck(user), 5L);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent event) {
	CMIUser user = plugin.getPlayerManager().getUser(event.getPlayer());
	if (user == null || !user.isJailed() || user.getCell() == null)
	    return;
	Location loc = user.getCell().getLocation();
	// Without a cell location the server's own respawn point stands.
	if (loc != null)
	    event.setRespawnLocation(loc);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
	// Removing the bar here lets refreshBossBar make a new one when the player is next online and
	// jailed.
	plugin.getJailManager().hideBossBar(event.getPlayer().getUniqueId());
    }
}
