/*
 * Opens the container inventory of the block at the given coordinates and world for the calling
 * player. It then records a checkpoint with the scan manager and runs the scan command's "i"
 * subcommand with the index argument as that player. A bad number or an unknown world ends the
 * command quietly by returning true.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.Container.CMIBlock;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.Modules.CmiItems.ItemManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/*
 *
 * cmi openchest [X] [Y] [Z] [World] [CheckpointPlace] [IndexPlace] 
 * Scan manager used
 */
public class openchest implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
    }

    @Override
    @CAnnotation(priority = 285, info = "", args = "", tab = {}, explanation = {}, regVar = { 6 }, consoleVar = 666, hidden = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	Player player = (Player) sender;

	double xx, yy, zz;

	int cp, ip;

	// All five numeric arguments are parsed before the world lookup, so one bad value (for example
	// "abc" as Y) stops everything with no message; args[3] is skipped because it holds the world
	// name.
	try {
	    xx = Double.parseDouble(args[0]);
	    yy = Double.parseDouble(args[1]);
	    zz = Double.parseDouble(args[2]);
	    cp = Integer.parseInt(args[4]);
	    ip = Integer.parseInt(args[5]);
	} catch (NumberFormatException e1) {
	    return true;
	}

	World world = Bukkit.getWorld(args[3]);
	if (world == null)
	    return true;

	// Location.getBlock takes the block containing the point, so an X of 10.7 resolves to block
	// 10.
	Block block = new Location(world, xx, yy, zz).getBlock();

	CMIBlock cmiBlock = new CMIBlock(block);

	Inventory inv = cmiBlock.getInventory();

	// Shulker boxes are excluded here even when CMIBlock returns an inventory for them.
	if (ItemManager.CMIMaterial.isShulkerBox(block.getType()))
	    inv = null;
	
	// With the label "cmi" and an index of 3, the dispatched command reads "cmi scan i 3".
	if (inv != null) {
	    player.openInventory(inv);
	    plugin.getScanManager().setCheckedPlace(player, cp);
	    Bukkit.dispatchCommand(player, plugin.getCommandManager().getLabel() + " scan i " + ip);
	}
	return true;
    }
}
