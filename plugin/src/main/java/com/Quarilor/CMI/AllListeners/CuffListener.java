/*
 * Blocks the actions of cuffed players. Each handler asks isCuffed for the player's CMIUser and
 * cancels the event at LOWEST priority, so later handlers already see it cancelled. deny, and the
 * chat and command handlers, send a message from the cuff command's locale section. Movement is
 * only stopped when the block position or the world changes.
 */
package com.Quarilor.CMI.AllListeners;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.list.cuff;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * What the cuff command suspends: a cuffed player can't chat, use commands other than /msg, /r
 * and /tell, walk away, break, place or use blocks.
 */
@SuppressWarnings("deprecation")
public class CuffListener implements Listener {

    /** The commands a cuffed player may still use, as the cuff command's noCommand text names them. */
    private static final List<String> ALLOWED = Arrays.asList("msg", "r", "tell");

    private final CMI plugin;

    public CuffListener(CMI plugin) {
	this.plugin = plugin;
    }

    /**
     * A player with no loaded user counts as not cuffed.
     */
    private boolean isCuffed(Player player) {
	CMIUser user = plugin.getPlayerManager().getUser(player.getUniqueId());
	return user != null && user.isCuffed();
    }

    private void deny(Player player, Cancellable event) {
	event.setCancelled(true);
	CMILC.info(cuff.class, player, "cuffedInfo");
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
	if (!isCuffed(event.getPlayer()))
	    return;
	event.setCancelled(true);
	CMILC.info(cuff.class, event.getPlayer(), "noChat");
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
	if (!isCuffed(event.getPlayer()))
	    return;
	// For example, "/CMI Msg bob hi" gives words [cmi, msg, bob, hi]; cmd then becomes msg and the
	// command is let through. Comparing in lower case lets "/TELL" pass as well.
	String[] words = event.getMessage().substring(event.getMessage().startsWith("/") ? 1 : 0).toLowerCase().split(" ");
	String cmd = words[0];
	// "/cmi msg ..." is the same command as "/msg ..."
	if (cmd.equals("cmi") && words.length > 1)
	    cmd = words[1];
	if (ALLOWED.contains(cmd))
	    return;
	event.setCancelled(true);
	CMILC.info(cuff.class, event.getPlayer(), "noCommand");
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
	// Positions are compared by block coordinates. For example, moving from x 10.2 to 10.8 stays
	// in block 10 and is allowed, while stepping to 11.1 is denied.
	Location from = event.getFrom();
	Location to = event.getTo();
	// Turning the head stays possible
	if (to == null || from.getWorld() == to.getWorld() && from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to
	    .getBlockZ())
	    return;
	// The user lookup only runs for moves that change block.
	if (isCuffed(event.getPlayer()))
	    deny(event.getPlayer(), event);
    }

    /**
     * This handler has no ignoreCancelled, so a cuffed player's interaction is cancelled and
     * answered even when it was already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEvent event) {
	if (isCuffed(event.getPlayer()))
	    deny(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
	if (isCuffed(event.getPlayer()))
	    deny(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
	if (isCuffed(event.getPlayer()))
	    deny(event.getPlayer(), event);
    }
}
