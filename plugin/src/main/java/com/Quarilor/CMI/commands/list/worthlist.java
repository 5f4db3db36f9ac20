/*
 * Opens the worth list GUI, which lists items with set sell prices, for the sender or a named
 * player, starting on page 1. The "-missing" flag can appear in any position and limits the list
 * to missing prices. Any other argument is taken as the player name, and the last one wins.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class worthlist implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("type", "{gcs}[type]");
	c.get("worth", "{gcp}Worth: {gcs}[price]");
	c.get("title", "{gcp}Worth List");
    }

    @Override
    @CAnnotation(
	info = "Check list of items with set sell prices",
	args = "(playerName) (-missing)",
	tab = {
	    "playername",
	    "-missing%%"
	},
	regVar = {
	    0, 1, 2
	},
	consoleVar = {
	    1, 2
	},
	others = true)
    public Boolean perform(final CMI cmi, CommandSender sender, String[] args) {
	String p = null;

	boolean missingOnly = false;
	for (String arg : args) {
	    if (arg.equalsIgnoreCase("-missing"))
		missingOnly = true;
	    else
		p = arg;
	}

	Player player = cmi.getTarget(sender, p, this);
	// An unresolved or offline target ends the command with null before any GUI opens.
	if (player == null || !player.isOnline())
	    return null;

	cmi.getWorthManager().openWorthListGui(player, 1, missingOnly);

	return true;
    }
}
