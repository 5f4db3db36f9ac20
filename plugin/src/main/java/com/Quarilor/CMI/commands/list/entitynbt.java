/*
 * Dumps the NBT data of the entity a target player is looking at by handing that entity to the
 * reflection manager's printEntityNBT. The -console flag is accepted in any position and redirects
 * the whole dump, with its separator lines, to the server console. The first other argument names
 * the target player.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class entitynbt implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
    }

    @Override
    @CAnnotation(info = "Check entity nbt information", others = true, args = "(playername) (-console)", multiTab = {"[playername] -console"}, regVar = {
	0, 1, 2 }, consoleVar = 1)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String targetArg = null;
	boolean printToConsole = false;
	// Any further arguments after the first name are ignored.
	for (String arg : args) {

	    if (arg.equalsIgnoreCase("-console")) {
		printToConsole = true;
		continue;
	    }

	    if (targetArg == null) {
		targetArg = arg;
		continue;
	    }
	}

	Player target = plugin.getTarget(sender, targetArg, this);
	if (target == null)
	    return null;

	Entity targetEntity = plugin.getUtilManager().getTargetEntity(target);
	if (targetEntity == null) {
	    LC.info_lookAtEntity.sendMessage(sender);
	    return null;
	}

	// With -console the command sender gets no output here; both separators and the dump go to the
	// console sender instead.
	if (printToConsole) {
	    LC.info_Spliter.sendMessage(Bukkit.getConsoleSender());
	    plugin.getReflectionManager().printEntityNBT(targetEntity, Bukkit.getConsoleSender());
	    LC.info_Spliter.sendMessage(Bukkit.getConsoleSender());
	} else {
	    LC.info_Spliter.sendMessage(sender);
	    plugin.getReflectionManager().printEntityNBT(targetEntity, sender);
	    LC.info_Spliter.sendMessage(sender);
	}

	return true;
    }
}
