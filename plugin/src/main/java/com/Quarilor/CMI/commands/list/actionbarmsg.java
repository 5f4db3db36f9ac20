/*
 * Sends an action bar message to one online player or, with "all", to every online player, for an
 * optional number of seconds. perform splits the arguments into target, duration and message text,
 * translates colours only when the sender holds the colour permission, and resolves placeholders.
 * It then applies sender/target substitution and wraps the text in the configurable "message"
 * template.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;

import net.Quarilor.CMILib.ActionBar.CMIActionBar;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class actionbarmsg implements Cmd {

    /**
     * Registers the default "message" template, which is just the message text itself.
     */
    @Override
    public void getExtra(ConfigReader config) {
	config.get("message", "[message]");
    }

    @Override
    @CAnnotation(info = "Sends action bar message to player", args = "[playerName/all] (-s:[seconds]) [message]", tab = "playername", regVar = {
	-100, -1
    }, consoleVar = {
	-100, -1
    }, ignoreHelpPage = true, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, final String[] args) {

	String console = null;
	Player target = null;

	int seconds = 0;
	String message = "";
	// The first token is always taken as the target, even if it looks like a flag; each later
	// token is either a duration flag or a message word joined with single spaces.
	for (String one : args) {
	    if (console == null) {
		console = one;
		continue;
	    }

	    if (one.startsWith("-s:")) {
		// "-s:5" sets seconds to 5; "-s:abc" fails to parse, the error is swallowed, and the token
		// falls through to become part of the message text.
		try {
		    seconds = Integer.parseInt(one.substring("-s:".length()));
		    continue;
		} catch (Throwable e) {
		}
	    }

	    if (!message.isEmpty()) {
		message += " ";
	    }
	    message += one;
	}
	// With no arguments console stays null and the command reports wrong usage.
	if (console == null)
	    return false;

	if (!console.equalsIgnoreCase("all")) {
	    target = CMIUser.getOnlinePlayer(console, true);
	    if (target == null) {
		LC.info_NoPlayer.sendMessage(sender);
		return null;
	    }
	}

	if (PermissionsManager.CMIPerm.actionbar_colors.hasPermission(sender))
	    message = CMIChatColor.translate(message);

	// For "all" the target is still null here, so placeholders are resolved without a specific
	// player.
	String placeHolded = plugin.getPlaceholderAPIManager().updatePlaceHolders(target, message);

	if (target != null) {
	    Snd snd = new Snd().setSender(sender).setTarget(target);
	    message = plugin.getLM().updateSnd(snd, placeHolded);
	    // Both "[messsage]" and "[message]" are replaced with the same text, so a template using
	    // either spelling works.
	    CMIActionBar.send(target, CMILC.getIM(this, "message", "[messsage]", message, "[message]", message), seconds);
	} else {

	    ArrayList<Player> list = new ArrayList<>(Bukkit.getOnlinePlayers());
	    if (list.isEmpty())
		return null;

	    // Substitution is first tried against only the first online player to see whether it
	    // changes the text.
	    Snd snd = new Snd().setSender(sender).setTarget(list.get(0));
	    message = plugin.getLM().updateSnd(snd, placeHolded);
	    // If the first player's substitution left the text unchanged, the text is treated as the
	    // same for everyone and sent in one call to all online players. Otherwise each player gets
	    // a separately substituted copy, with the single Snd's target moved along the list.
	    if (message.equals(placeHolded)) {
		CMIActionBar.send(new ArrayList<>(Bukkit.getOnlinePlayers()), CMILC.getIM(this, "message", "[messsage]", placeHolded, "[message]", placeHolded), seconds);
	    } else {
		for (Player pl : list) {
		    snd.setTarget(pl);
		    message = plugin.getLM().updateSnd(snd, placeHolded);
		    CMIActionBar.send(pl, CMILC.getIM(this, "message", "[messsage]", message, "[message]", message), seconds);
		}
	    }

	}

	return true;
    }
}
