/*
 * Answers the last conversation partner recorded for the sender by rerunning the msg command with
 * that name and the joined message. On BungeeCord setups, a partner found on any server is
 * forwarded directly. Otherwise the partner must be an online local player, or one of the names
 * console or server.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIMessageReplies;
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
    public void getExtra(ConfigReader c) {
	c.get("noOneToReply", "{gcp}There is no one to reply");
    }

    @Override
    @CAnnotation(info = "Reply to last message sender", args = "[message]", regVar = -100, consoleVar = -100, customAlias = "r", ignoreHelpPage = true, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String replyto = CMIMessageReplies.getMessageReplyTo(sender.getName());
	if (replyto == null) {
	    CMILC.info(this, sender, "noOneToReply");
	    return null;
	}
	// Joins the arguments with single spaces; no arguments give an empty message.
	String message = Arrays.asList(args).stream().collect(Collectors.joining(" "));

	if (plugin.getBungeeCordManager().isBungeeCord() && plugin.getBungeeCordManager().getPlayerServer(replyto) != null) {
	    plugin.performCommand(sender, CommandsHandler.getLabel() + " " + msg.class.getSimpleName() + " " + replyto + " " + message);
	    return true;
	}

	// The lookup is by approximate name, but only the name stored in replyto is passed on to msg.
	CMIUser user = plugin.getPlayerManager().getUserByAproxName(replyto);
	Player p = user == null ? null : user.getPlayer(false);
	// console and server pass without a player, so replies to messages that came from the console
	// still go through.
	if (p == null && !replyto.equalsIgnoreCase("console") && !replyto.equalsIgnoreCase("server")) {
	    LC.info_NoPlayer.sendMessage(sender);
	    return null;
	}

	plugin.performCommand(sender, CommandsHandler.getLabel() + " " + msg.class.getSimpleName() + " " + replyto + " " + message);
	return true;
    }
}
