/*
 * Toggles the totem cooldown bar for the sending player through the totem manager, and replies
 * only when the manager reports no active cooldown.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class toggletotem implements Cmd {

    @Override
    public void getExtra(ConfigReader cFile) {
	// Registers the default text for the only reply this command sends.
	cFile.get("notActive", "&eTotem cooldown is not active");
    }

    @Override
    @CAnnotation(priority = 40, info = "&eShow or hide totem cooldown bar", args = "", tab = {}, explanation = {}, regVar = 0, consoleVar = 666)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	// The cast throws for a sender that is not a player.
	Player player = (Player) sender;
	// A false result is reported as notActive. Success sends nothing from here.
	if (!plugin.getTotemManager().toggleBar(player)) {
	    plugin.info(this, sender, "notActive");
	}
	// True is returned whether or not the bar was toggled.
	return true;
    }
}
