/*
 * Bukkit event handlers that blank or rewrite the server's death, quit and join messages, and
 * broadcast a separate first-join announcement. Each handler reads switches from the plugin's
 * config manager. It also compares "auto hide" limits against the online player count, and a
 * positive limit below that count blanks the message. Custom quit and join texts come from the
 * locale through getMsg and then pass through the placeholder manager. They are applied only when
 * the result is non-empty.
 */
package com.Quarilor.CMI.AllListeners;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class CustomMessagesListener implements Listener {
    CMI plugin;

    public CustomMessagesListener(CMI plugin) {
	this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
	public void onQuit(PlayerDeathEvent event) {

	// A limit of 0 or less turns the check off. For example, a limit of 20 hides death messages
	// once 21 or more players are online.
	if (plugin.getConfigManager().getDeathMessageAutoHideFrom() > 0 && plugin.getConfigManager().getDeathMessageAutoHideFrom() < plugin.getUtilManager()
		.getOnlinePlayerCount()) {
	    event.setDeathMessage("");
	    return;
	}
    }
 
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
	public void onQuit(PlayerQuitEvent event) {

	// Players who hold the disable permission get a blank quit message before any config setting
	// is consulted.
	if (PermissionsManager.CMIPerm.messages_disablequit.hasSetPermission(event.getPlayer())) {
	    event.setQuitMessage("");
	    return;
	}

	// LogoutDisabled blanks the message but does not return, so a custom logout text later on can
	// still replace it.
	if (plugin.getConfigManager().LogoutDisabled) {
	    event.setQuitMessage("");
	}

	if (plugin.getConfigManager().getLogoutAutoHideFrom() > 0 && plugin.getConfigManager().getLogoutAutoHideFrom() < plugin.getUtilManager()
		.getOnlinePlayerCount()) {
	    event.setQuitMessage("");
	    return;
	}

	if (plugin.getConfigManager().LogoutCustomUse) {
	    
	    Snd snd = new Snd().setSender(event.getPlayer()).setTarget(event.getPlayer());
	    String msg = plugin.getMsg(LC.info_LogoutCustom, snd, "[playerName]", event.getPlayer().getName(), "[playername]", event.getPlayer().getName());
	    String s = plugin.getPlaceholderAPIManager().updatePlaceHolders(event.getPlayer(), msg);
	    // An empty resolved text keeps the current quit message, which may already be blank from
	    // LogoutDisabled.
	    if (!s.isEmpty())
		event.setQuitMessage(s);
	}

    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
	public void onPlayerFirstLogin(PlayerJoinEvent event) {

	Player player = event.getPlayer();
	// Only players with no earlier play record go on, and their user data is queued for a delayed
	// save.
	if (player.hasPlayedBefore())
	    return;
	plugin.getPlayerManager().getUser(player).addForDelayedSave();

	if (!plugin.getConfigManager().FirstJoinMessageUse)
	    return;

	Snd snd = new Snd().setSender(event.getPlayer()).setTarget(event.getPlayer());
	// Each player-name placeholder is passed in both casings, so either spelling in the locale
	// text is replaced.
	String msg = plugin.getMsg(LC.info_FirstJoin, snd, "[playername]",
	    player.getName(),
	    "[playerName]", player.getName(),
	    "[totalUsers]", plugin.getPlayerManager().getTotalUserCount(),
	    "[onlinePlayers]", Bukkit.getOnlinePlayers().size());
	String s = plugin.getPlaceholderAPIManager().updatePlaceHolders(event.getPlayer(), msg);

	if (!s.isEmpty()) {
	    // The announcement is broadcast on its own, apart from the join message that onJoin sets.
	    Bukkit.broadcastMessage(s);
	}
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
	public void onJoin(PlayerJoinEvent event) {
	if (PermissionsManager.CMIPerm.messages_disablelogin.hasSetPermission(event.getPlayer())) {
	    event.setJoinMessage("");
	    return;
	}

	if (plugin.getConfigManager().LoginDisabled) {
	    event.setJoinMessage("");
	}

	if (plugin.getConfigManager().getLoginAutoHideFrom() > 0 && plugin.getConfigManager().getLoginAutoHideFrom() < plugin.getUtilManager().getOnlinePlayerCount()) {
	    event.setJoinMessage("");
	    return;
	}

	if (plugin.getConfigManager().LoginCustomUse) {
	    // With custom login text on, a first-time player's join message is blanked, leaving any
	    // announcement to the first-join handler.
	    if (!event.getPlayer().hasPlayedBefore()) {
		event.setJoinMessage("");
		return;
	    }

	    Snd snd = new Snd().setSender(event.getPlayer()).setTarget(event.getPlayer());
	    String msg = plugin.getMsg(LC.info_LoginCustom, snd, "[playerName]", event.getPlayer().getName(), "[playername]", event.getPlayer().getName());
	    String s = plugin.getPlaceholderAPIManager().updatePlaceHolders(event.getPlayer(), msg);
	    if (!s.isEmpty())
		event.setJoinMessage(s);

	}
    }
}
