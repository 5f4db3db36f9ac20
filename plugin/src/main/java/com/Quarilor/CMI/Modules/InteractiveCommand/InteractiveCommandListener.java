package com.Quarilor.CMI.Modules.InteractiveCommand;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.list.ic;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMILocation;

/**
 * Runs an interactive command's commands when a player right-clicks one of its blocks or
 * entities (main hand only), [playerName] and placeholders filled for that player, as the
 * specialized command lines (delay!, fromConsole!) describe; plain lines by the console. Cancels
 * the use when the command says so. A sign written with [ic:NAME] on its top line joins that
 * command when it is public (and the writer has cmi.interactivesign.NAME when it asks for it),
 * and shows the command's sign lines.
 */
public class InteractiveCommandListener implements Listener {

    private final CMI plugin;

    public InteractiveCommandListener(CMI plugin) {
	this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockUse(PlayerInteractEvent event) {
	if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null || event.getHand() == EquipmentSlot.OFF_HAND)
	    return;
	CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByLoc(event.getClickedBlock().getLocation());
	if (ic == null)
	    return;
	run(event.getPlayer(), ic);
	if (ic.isCancelInteraction())
	    event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityUse(PlayerInteractEntityEvent event) {
	if (event.getHand() == EquipmentSlot.OFF_HAND)
	    return;
	CMIInteractiveCommand ic = plugin.getInteractiveCommandManager().getByUUID(event.getRightClicked().getUniqueId());
	if (ic == null)
	    return;
	run(event.getPlayer(), ic);
	if (ic.isCancelInteraction())
	    event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSignWrite(SignChangeEvent event) {
	String top = event.getLine(0) == null ? "" : CMIChatColor.stripColor(event.getLine(0)).trim();
	if (!top.toLowerCase().startsWith("[ic:") || !top.endsWith("]"))
	    return;
	Player player = event.getPlayer();
	CMIInteractiveCommand cmd = plugin.getInteractiveCommandManager().getByName(top.substring(4, top.length() - 1));
	if (cmd == null || !cmd.isPublic()) {
	    CMILC.info(ic.class, player, cmd == null ? "dontExist" : "notPublicIc");
	    event.setCancelled(true);
	    return;
	}
	if (cmd.isSignRequiresPerm() && !PermissionsManager.CMIPerm.interactivesign_$1.hasPermission(player, true, cmd.getName())) {
	    event.setCancelled(true);
	    return;
	}
	cmd.addLoc(new CMILocation(event.getBlock().getLocation()));
	plugin.getInteractiveCommandManager().addInteractiveCommand(cmd, true, event.getBlock().getLocation());
	if (cmd.containsSigntext()) {
	    for (int i = 0; i < 4; i++)
		event.setLine(i, i < cmd.getSignLines().size() ? CMIChatColor.translate(cmd.getSignLines().get(i)) : "");
	}
	CMILC.info(ic.class, player, "createdPublic");
    }

    private void run(Player player, CMIInteractiveCommand ic) {
	List<String> cmds = new ArrayList<String>();
	for (String one : ic.getCommands())
	    cmds.add(plugin.getPlaceholderAPIManager().updatePlaceHolders(player, one.replace("[playerName]", player.getName())));
	if (!cmds.isEmpty())
	    plugin.getSpecializedCommandManager().processCmds(cmds, player);
    }
}
