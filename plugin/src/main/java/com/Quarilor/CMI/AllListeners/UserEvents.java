package com.Quarilor.CMI.AllListeners;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;

import java.util.Iterator;

import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * What a user's state does to public chat: a muted player cannot write, a shadow-muted one is
 * read only by itself, and nobody gets the words of a player they ignore or any public chat while
 * in silence mode.
 */
@SuppressWarnings("deprecation")
public class UserEvents implements Listener {

    private final CMI plugin;

    public UserEvents(CMI plugin) {
	this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMutedChat(AsyncPlayerChatEvent event) {
	Player player = event.getPlayer();
	CMIUser user = plugin.getPlayerManager().getUser(player.getUniqueId());
	if (user == null || !user.isMuted())
	    return;
	if (PermissionsManager.CMIPerm.command_mute_bypass.hasPermission(player))
	    return;
	if (user.isShadowMuted()) {
	    // Only the writer sees the words
	    event.getRecipients().removeIf(one -> !one.equals(player));
	    return;
	}
	event.setCancelled(true);
	CMILC.info("mute", player, "muted", "[time]", CMITimeManager.to24hourShort(user.getMutedUntil() - System.currentTimeMillis())
	    + (user.getMutedReason() == null ? "" : CMILC.getIM("mute", "reason", "[reason]", user.getMutedReason())));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChatRecipients(AsyncPlayerChatEvent event) {
	Player player = event.getPlayer();
	boolean ignoreBypass = PermissionsManager.CMIPerm.command_$1.hasPermission(player, "ignore.bypass");
	boolean silenceBypass = PermissionsManager.CMIPerm.command_silence_bypass.hasPermission(player);
	Iterator<Player> it = event.getRecipients().iterator();
	while (it.hasNext()) {
	    Player one = it.next();
	    if (one.equals(player))
		continue;
	    CMIUser user = plugin.getPlayerManager().getUser(one.getUniqueId());
	    if (user == null)
		continue;
	    if (!ignoreBypass && user.isIgnoring(player.getUniqueId()) || !silenceBypass && user.isSilenceMode())
		it.remove();
	}
    }
}
