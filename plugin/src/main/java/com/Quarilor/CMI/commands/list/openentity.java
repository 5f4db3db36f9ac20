/*
 * Finds an entity by UUID in a named world and opens its inventory for the calling player. It then
 * records the checkpoint and runs the scan "i" subcommand the same way the block variant does. Any
 * unparsable argument, unknown world or missing entity ends the command quietly.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.Entities.CMIEntity;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/*
 *
* cmi openentity [uuid] [World] [CheckpointPlace(int)] [IndexPlace(int)] 
 * */
public class openentity implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
    }

    @Override
    @CAnnotation(priority = 285, info = "", args = "", tab = {}, explanation = {}, regVar = { 4 }, consoleVar = 666, hidden = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	Player player = (Player) sender;

	int cp, ip;

	try {
	    cp = Integer.parseInt(args[2]);
	    ip = Integer.parseInt(args[3]);
	} catch (NumberFormatException e1) {
	    return true;
	}

	// UUID.fromString throws IllegalArgumentException on malformed text, and the empty catch
	// leaves uuid null so the check below ends the command.
	UUID uuid = null;
	try {
	    uuid = UUID.fromString(args[0]);
	} catch (IllegalArgumentException e) {
	}
	if (uuid == null)
	    return true;

	World world = Bukkit.getWorld(args[1]);
	if (world == null)
	    return true;

	Entity ent = null;
	// This is a linear search over the world's current entity list that stops at the first UUID
	// match, so an entity absent from that list is never found.
	for (Entity one : world.getEntities()) {
	    if (one.getUniqueId().equals(uuid)) {
		ent = one;
		break;
	    }
	}
	if (ent == null)
	    return true;

	CMIEntity cmiEntity = new CMIEntity(ent);

	Inventory inv = cmiEntity.getInventory();

	// An entity for which CMIEntity returns no inventory makes the command do nothing, including
	// skipping the checkpoint and scan steps.
	if (inv != null) {
	    player.openInventory(inv);
	    plugin.getScanManager().setCheckedPlace(player, cp);
	    Bukkit.dispatchCommand(player, plugin.getCommandManager().getLabel() + " scan i " + ip);
	}
	return true;
    }
}
