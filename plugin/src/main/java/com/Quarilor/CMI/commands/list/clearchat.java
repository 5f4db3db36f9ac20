/*
 * Clears chat by sending each chosen player a message made of blank lines. With no argument every
 * online player is targeted; with the single argument self only the sender is. Outside self mode,
 * players with the bypass permission are skipped and get the information message naming who
 * cleared the chat.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class clearchat implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
	c.get("information", "&eChat was cleared by &6[senderDisplayName]");
    }

    @Override
    @CAnnotation(info = "&eClears chat",
	explanation = { "Permission:",
	    " &6cmi.command.clearchat.bypass &e- to ignore chat cleaning" },
	tab = "playername",
	customAlias = "cc",
	args = "[self]",
	priority = 125,
	regVar = { 0, 1 },
	consoleVar = 1)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	boolean self = false;

	List<Player> targets = new ArrayList<Player>();

	// Only one argument equal to self, in any case, selects self mode; any other input clears chat
	// for everyone.
	if (args.length == 1 && args[0].equalsIgnoreCase("self")) {
	    self = true;
	}

	if (self) {
	    // From the console, self mode adds nobody, so nothing is sent.
	    if (sender instanceof Player) {
		targets.add((Player) sender);
	    }
	} else
	    targets.addAll(Bukkit.getOnlinePlayers());

	String whiteLine = " ";
	// Appends 100 copies of a space and a newline, which pushes earlier lines off the chat window.
	for (int i = 0; i < 100; i++) {
	    whiteLine += " \n";
	}

	Snd send = new Snd().setSender(sender).setTarget(sender);

	for (Player one : targets) {

	    // In self mode the bypass permission is not checked.
	    if (self || !PermissionsManager.CMIPerm.command_clearchat_bypass.hasPermission(one)) {
		one.sendMessage(whiteLine);
	    } else {
		plugin.info(this, one, "information", send);
	    }

	}
	return true;
    }
}
