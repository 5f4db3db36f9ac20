package com.Quarilor.CMI.Modules.ChatFormat;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CommandsHandler;

import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Public chat: a member of a chat room writes into the room; everybody else gets the configured
 * chat format (when ModifyChatFormat is on).
 */
public class ChatFormatListener implements Listener {

    private CMI plugin;

    public ChatFormatListener(CMI plugin) {
	this.plugin = plugin;
    }

    /**
     * While public chat is muted (mutechat) nobody without cmi.command.mutechat.bypass writes in
     * it; the writer is told for how long.
     */
    @SuppressWarnings("deprecation")
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMutedPublicChat(AsyncPlayerChatEvent event) {
	ChatFormatManager manager = plugin.getChatFormatManager();
	if (!manager.isChatMuted() || PermissionsManager.CMIPerm.command_$1.hasPermission(event.getPlayer(), "mutechat.bypass"))
	    return;
	event.setCancelled(true);
	CMILC.info("mutechat", event.getPlayer(), "isMuted", "[time]", CMITimeManager.to24hourShort(manager.getChatMutedUntil() - System.currentTimeMillis()));
	if (!manager.getChatMutedReason().isEmpty())
	    CMILC.info("mutechat", event.getPlayer(), "muteReason", "[reason]", manager.getChatMutedReason());
    }

    /**
     * A player in persistent staff chat (staffmsg toggle) writes to the staff channel.
     */
    @SuppressWarnings("deprecation")
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onStaffChat(AsyncPlayerChatEvent event) {
	Player player = event.getPlayer();
	if (!plugin.getChatFormatManager().getStaffChats().contains(player.getUniqueId()))
	    return;
	event.setCancelled(true);
	String message = event.getMessage();
	CMIScheduler.runTask(plugin, () -> plugin.performCommand(player, CommandsHandler.getLabel() + " staffmsg " + message));
    }

    @SuppressWarnings("deprecation")
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
	Player player = event.getPlayer();
	CMIUser user = plugin.getPlayerManager().getUser(player);

	if (user != null && user.getChatRoom() != null) {
	    event.setCancelled(true);
	    user.getChatRoom().sendMessage(user, event.getMessage());
	    return;
	}

	// Messages are written in the colour the player picked (chatcolor command)
	if (user != null && user.getChatMessageFormat() != null)
	    event.setMessage(user.getChatMessageFormat() + user.getChatMessageFormat().formatsToString() + event.getMessage());

	if (plugin.getChatManager().isModifyChatFormat())
	    event.setFormat(plugin.getChatFormatManager().getBukkitFormat(player));
    }
}
