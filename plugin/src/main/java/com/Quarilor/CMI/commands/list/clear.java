/*
 * Empties the target player's inventory and the four armor slots, saves the player, and reports
 * the change to the sender. The target is told too, unless the sender cleared their own inventory
 * or used -s.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class clear implements Cmd {

    @Override
    public void getExtra(ConfigReader c){

	c.get("feedback", "&eYou have cleared &3[playerDisplayName]&e inventory (&3[offon]&e).");
	c.get("targetfeedback", "&eYour inventory was cleared by &3[senderDisplayName]&e.");
    }

    @Override
    @CAnnotation(priority = 125, info = "&eClear players inventory", args = "(playerName) (-s)", tab = "playerName", explanation = {}, regVar = { 0, 1, 2 }, consoleVar = { 1, 2 }, customAlias = "ci")
    public Boolean perform(CMI plugin, CommandSender sender, final String[] args){
	boolean silent = false;
	String playername = null;
	// Any argument other than -s becomes the target name, and the last one wins.
	for (String one : args) {
	    switch (one.toLowerCase()) {
	    case "-s":
		// Without the silent permission, -s is ignored rather than rejected.
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
		break;

	    default:
		playername = one;
		break;
	    }
	}
	Player p = plugin.getTarget(sender, playername, this);
	// True is returned even when no target is found.
	if (p == null)
	    return true;

	Snd data = new Snd().setSender(sender).setTarget(p);

	p.getInventory().clear();
	p.getInventory().setBoots(null);
	p.getInventory().setHelmet(null);
	p.getInventory().setChestplate(null);
	p.getInventory().setLeggings(null);
	plugin.save(p);
	plugin.info(this, sender, "feedback", data);

	// Names are compared ignoring case, so a sender clearing their own inventory gets only the
	// feedback.
	if (p.getName().equalsIgnoreCase(sender.getName()))
	    return true;

	// -s silences only the target's message and never the sender's feedback.
	if (!silent)
	    plugin.info(this, p, "targetfeedback", data);

	return true;
    }

}
