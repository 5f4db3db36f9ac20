/*
 * Replies to the last person the sender messaged with by running the msg subcommand as the sender,
 * with the stored name and the joined arguments. On BungeeCord, when that name is known on some
 * server, the command is forwarded without a local check. Otherwise the name must match a player
 * who is online here, unless it is console or server.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class reply implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("noOneToReply", "&eThere is no one to reply");
    }

    @CAnnotation(info = "&eReply to last message sender", args = "[message]", regVar = -100, consoleVar = -100, others = false, customAlias = "r", ignoreHelpPage = true)
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	// The reply partner is looked up by the sender's name; null means there is nobody to reply to.
	String name = plugin.getUtilManager().getMessageReplyTo(sender.getName());
	if (name == null) {
	    CMILC.info(this, sender, "noOneToReply");
	    return null;
	}

	// Arguments are joined with single spaces; with none the command is still built with an empty
	// message.
	String message = Arrays.asList(args).stream().collect(Collectors.joining(" "));

	if (plugin.getBungeeCordManager().isBungeeCord() && plugin.getBungeeCordManager().getPlayerServer(name) != null) {
	    plugin.performCommand(sender, CommandsHandler.getLabel() + " " + msg.class.getSimpleName() + " " + name + " " + message);
	    return true;
	}

	CMIUser user = plugin.getPlayerManager().getUserByAproxName(name);
	Player pp = user == null ? null : user.getPlayer(false);
	// The console and server names go through without a matching player.
	if (pp == null && !name.equalsIgnoreCase("console") && !name.equalsIgnoreCase("server")) {
	    LC.info_NoPlayer.sendMessage(sender);
	    return null;
	}

	// This builds the same command line as the BungeeCord branch, and the msg command handles
	// delivery.
	plugin.performCommand(sender, CommandsHandler.getLabel() + " " + msg.class.getSimpleName() + " " + name + " " + message);
	return true;
    }
}
