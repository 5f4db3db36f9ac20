/*
 * Sets the calling player's collision state through the NMS layer. With no arguments, or more than
 * one, collision stays on. With exactly one argument, it is on only when that argument is exactly
 * "true", so "TRUE" or "false" both turn it off.
 */
package com.Quarilor.CMI.commands.list.notFinished;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class collision implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
    }

    @Override
    @CAnnotation(priority = 125, info = "", args = "", tab = {}, explanation = {}, regVar = {}, consoleVar = {})
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	Player p = (Player) sender;

	boolean collision = true;

	if (args.length == 1) {
	    collision = args[0].equals("true");
	}

	plugin.getNMS().updateCollisions(p, collision, true);
	return true;
    }

}
