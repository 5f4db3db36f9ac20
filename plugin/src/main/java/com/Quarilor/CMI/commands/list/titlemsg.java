/*
 * Sends a title and optional subtitle to one online player or to everyone when the first argument
 * is all. The other arguments are either tick options or message words. The message is coloured if
 * the sender has the permission and has its placeholders resolved. It is then split on a newline
 * into title and subtitle, and each part is wrapped in the locale template before being sent.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Arrays;
import java.util.List;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.TitleMessages.CMITitleMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class titlemsg implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("message", "&f[message]");
    }

    @Override
    @CAnnotation(info = "Sends title message to player", args = "[playerName/all] [title \n subtitle] (-in:[ticks]) (-out:[ticks]) (-keep:[ticks])", tab = "playername", explanation = { }, regVar = {
	-100,
	-1
    }, consoleVar = {
	-100,
	-1
    }, ignoreHelpPage = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String playerName = args[0];

	Player player = null;

	// These are tick values in the order fade in, stay and fade out, as passed to the send call.
	int inTicks = 0;
	int keepTicks = 100;
	int outTicks = 20;

	if (!playerName.equalsIgnoreCase("all")) {
	    player = CMIUser.getOnlinePlayer(playerName, true);
	    if (player == null) {
		LC.info_NoPlayer.sendMessage(sender);
		return true;
	    }
	}

	List<String> argsSet = Arrays.asList(Arrays.copyOfRange(args, 1, args.length));

	String msg = "";

	// A tick option whose number fails to parse is not skipped and falls through into the message
	// text.
	for (String one : argsSet) {
	    if (one.startsWith("-in:")) {
		try {
		    inTicks = Integer.parseInt(one.substring("-in:".length()));
		    continue;
		} catch (Exception e) {
		}
	    }
	    if (one.startsWith("-out:")) {
		try {
		    outTicks = Integer.parseInt(one.substring("-out:".length()));
		    continue;
		} catch (Exception e) {
		}
	    }
	    if (one.startsWith("-keep:")) {
		try {
		    keepTicks = Integer.parseInt(one.substring("-keep:".length()));
		    continue;
		} catch (Exception e) {
		}
	    }

	    if (!msg.isEmpty())
		msg += " ";
	    msg += one;
	}

	if (CMIPerm.title_colors.hasPermission(sender)) {
	    msg = CMIChatColor.translate(msg);
	}

	// Placeholders are resolved against the chosen player, or against null for all. A typed
	// backslash-n and a real newline both become the split marker.
	msg = plugin.getPlaceholderAPIManager().updatePlaceHolders(player, msg).replace("\\n", "%subtitle%").replace("\n", "%subtitle%");

	String title = msg;
	String subtitle = null;

	// For Hello\nWorld, the title is Hello and the subtitle World. A trailing marker is dropped,
	// and a leading one gives an empty title. With two or more markers only the first two segments
	// are used, so A\nB\nC yields A and B.
	if (title.endsWith("%subtitle%")) {
	    title = title.substring(0, title.length() - "%subtitle%".length());
	}
	if (title.startsWith("%subtitle%")) {
	    subtitle = title.substring("%subtitle%".length(), title.length());
	}
	if (title.contains("%subtitle%") && title.split("%subtitle%").length > 1) {
	    subtitle = title.split("%subtitle%")[1];
	    title = title.split("%subtitle%")[0];
	}

	if (title != null) {
	    // Both parts are wrapped in the message template; the default template only adds a white
	    // colour code.
	    title = CMILC.getIM(this, "message", "[messsage]", title, "[message]", title);
	}

	if (subtitle != null)
	    subtitle = CMILC.getIM(this, "message", "[messsage]", subtitle, "[message]", subtitle);

	// Each online player gets its own Snd, so sender and target placeholders resolve per
	// recipient.
	if (player == null) {
	    for (Player pl : Bukkit.getOnlinePlayers()) {
		Snd snd = new Snd().setSender(sender).setTarget(pl);
		CMITitleMessage.send(pl, plugin.getLM().updateSnd(snd, title), plugin.getLM().updateSnd(snd, subtitle), inTicks, keepTicks, outTicks);
	    }
	} else {
	    Snd snd = new Snd().setSender(sender).setTarget(player);
	    CMITitleMessage.send(player, plugin.getLM().updateSnd(snd, title), plugin.getLM().updateSnd(snd, subtitle), inTicks, keepTicks, outTicks);
	}

	return true;
    }
}
