/*
 * Implements a chat broadcast command. It first rejects muted players, then splits the arguments
 * into flag tokens and message words. The joined message goes to each selected online player and
 * is echoed to the console. Recipients come from a range around a location or from all online
 * players, then are filtered by the optional world list. A leading "!", when permitted, skips the
 * configured format so only the placeholder-filled text is shown.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.CustomText.CTextManager;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Messages.CMIMessages;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class broadcast implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        // Default template; [message] is filled per recipient unless the message is sent in clean
        // mode.
        c.get("format", "{gcp}[{gcw}Broadcast{gcp}] {gcu}[message]");
    }

    @CAnnotation(info = "Sends special message to all players", regVar = -100, consoleVar = -100, customAlias = "bc", args = "(!) [message] (-w:[worldName,worldName]) (-r:[range]) (-c:[world;x;y;z])", priority = 48,
	explanation = { "If message starts with ! then clean message will be shown", "Worlds can be defined to broadcast messages only in those worlds" }, others = false, ignoreHelpPage = true)
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String msg = "";

	List<World> worlds = new ArrayList<>();

	if (sender instanceof Player) {
	    CMIUser pl = plugin.getPlayerManager().getUser((Player) sender);

	    // A muted player is blocked only when the mute config flag is on and the player lacks the
	    // bypass permission; the command then returns null instead of true.
	    if (pl.isMuted() && Config.MuteNoPm && !PermissionsManager.CMIPerm.command_mute_bypass.hasPermission(sender)) {
		CMILC.info("mute", sender, "muted",
		    "[time]",
		    CMITimeManager.to24hourShort(pl.getMutedUntil() - System.currentTimeMillis()) + (pl.getMutedReason() == null ? "" : CMILC.getIM("mute", "reason", "[reason]", pl.getMutedReason()))
		);
		return null;
	    }
	}

	int range = 0;
	CMILocation location = null;

	// Each argument is either a flag token (-w:, -r:, -c:) that is consumed and skipped, or a word
	// appended to the message, so flags may appear anywhere; e.g. "hi -r:20 all" gives the message
	// "hi all" and range 20.
	for (String c : args) {

	    if (c.startsWith("-w:")) {

		String wrlds = c.substring("-w:".length());
		List<String> wl = new ArrayList<>();
		if (wrlds.contains(",")) {
		    wl.addAll(Arrays.asList(wrlds.split(",")));
		} else {
		    wl.add(wrlds);
		}
		// World names that do not resolve are dropped silently; if none resolve, the list stays
		// empty and no world filter applies.
		for (String one : wl) {
		    World w = plugin.getUtilManager().getWorld(one);
		    if (w == null)
			continue;
		    worlds.add(w);
		}
		continue;
	    } else if (c.startsWith("-r:")) {
		// A non-numeric range is ignored and leaves range at 0, which later turns off range
		// selection.
		try {
		    range = Integer.parseInt(c.substring("-r:".length()));
		} catch (Exception e) {
		}
		continue;
	    } else if (c.startsWith("-c:")) {
		try {
		    location = CMILocation.fromString(c.substring("-c:".length()));
		} catch (Exception e) {
		}
		continue;
	    }

	    if (!msg.isEmpty())
		msg += " ";
	    msg += c;
	}

	if (PermissionsManager.CMIPerm.command_broadcast_colors.hasPermission(sender))
	    msg = CMIChatColor.translate(msg);

	Snd send = new Snd().setSender(sender);

	boolean clean = false;
	// The "!" is stripped only with the clean permission; otherwise it stays in the text and the
	// normal format is used.
	if (msg.startsWith("!") && PermissionsManager.CMIPerm.command_broadcast_clean.hasPermission(sender)) {
	    msg = msg.substring(1, msg.length());
	    clean = true;
	}

	// An explicit -c: location takes precedence; otherwise a player sender's own position is the
	// center, so a console sender needs -c: for a range to apply.
	if (location == null && sender instanceof Player) {
	    location = new CMILocation(((Player) sender).getLocation());
	}

	List<Player> players = new ArrayList<>();

	// Range selection needs a center, a positive range and a valid location; failing any of these,
	// all online players are candidates.
	if (location != null && range > 0 && location.isValid())
	    players.addAll(plugin.getUtilManager().getPlayersFromRange(location, range));
	else
	    players.addAll(Bukkit.getOnlinePlayers());

	for (Player one : players) {
	    // An empty world list means no world restriction.
	    if (!worlds.isEmpty() && !worlds.contains(one.getWorld()))
		continue;

	    send.setTarget(one);

	    // Servers at 1.16 or newer get a RawMessage and older ones a plain sendMessage; the text
	    // is built the same way in both branches.
	    if (Version.isCurrentEqualOrHigher(Version.v1_16_R1)) {
		RawMessage rm = new RawMessage();
		if (clean) {
		    // Placeholders are resolved against each recipient, so players can see different text.
		    rm.addText(plugin.getLM().updateSnd(send, plugin.getPlaceholderAPIManager().updatePlaceHolders(one, msg)));
		} else {
		    rm.addText(CMILC.getIM(this, "format", "[message]", plugin.getPlaceholderAPIManager().updatePlaceHolders(one, msg), send));
		}
		rm.show(one);
	    } else {

		if (clean) {
		    one.sendMessage(plugin.getLM().updateSnd(send, plugin.getPlaceholderAPIManager().updatePlaceHolders(one, msg)));
		} else {
		    one.sendMessage(CMILC.getIM(this, "format", "[message]", plugin.getPlaceholderAPIManager().updatePlaceHolders(one, msg), send));
		}
	    }
	}

	// The console copy uses the cleaned text and gets no per-player placeholder resolution.
	String msgclean = CTextManager.clean(msg);

	send.setTarget(Bukkit.getConsoleSender());
	if (clean) {
	    CMIMessages.sendMessage(Bukkit.getConsoleSender(), msgclean);
	} else {
	    CMIMessages.sendMessage(Bukkit.getConsoleSender(), CMILC.getIM(this, "format", "[message]", msgclean, send));
	}
	return true;
    }
}
