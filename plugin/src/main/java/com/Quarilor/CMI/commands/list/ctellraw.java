/*
 * Sends a RawMessage to one online player or to every online player. The first argument names the
 * target or "all", and the rest is joined into the message. Text with no placeholder markers is
 * translated once and shown to the whole set. Otherwise each recipient gets a copy translated
 * after their own placeholders are filled in.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.HashSet;
import java.util.Set;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ctellraw implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
    }

    @Override
    @CAnnotation(
	priority = 48,
	info = "Send tellraw type message",
	args = "[playerName/all] [formattedMessage]",
	explanation = "Usage is same as shown in https://docs.example/cmi/custom-text/ aka customtext command",
	multiTab = "[playername],all",
	regVar = -100,
	consoleVar = -100,
	ignoreHelpPage = true,
	others = false,
	asyncSupported = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	StringBuilder sb = new StringBuilder();

	String playername = null;

	// The first argument is the target, and the rest are joined with single spaces; for example
	// "all Hello there" gives playername "all" and msg "Hello there".
	for (String one : args) {
	    if (playername == null) {
		playername = one;
		continue;
	    }
	    if (!sb.toString().isEmpty())
		sb.append(" ");
	    sb.append(one);
	}

	Set<Player> online = new HashSet<Player>();

	// With no arguments there is no target, and the command stops.
	if (playername == null)
	    return null;

	if (!playername.equalsIgnoreCase("all")) {
	    CMIUser u = plugin.getUser(sender, playername, this);
	    if (u == null)
		return null;

	    if (!u.isOnline()) {
		LC.info_NotOnline.sendMessage(sender);
		return null;
	    }
	    online.add(u.getPlayer(false));
	} else {
	    online.addAll(Bukkit.getOnlinePlayers());
	}

	String msg = sb.toString();

	Snd snd = new Snd();
	snd.setSender(sender);

	// If none of the markers %, <CC>, <CCI>, [ or ] appear, nothing varies by player, so a single
	// translation with no player context goes to the whole set.
	if (!msg.contains("%") && !msg.contains("<CC>") && !msg.contains("<CCI>") && !msg.contains("[") && !msg.contains("]")) {
	    RawMessage rm = RawMessage.translateRawMessage(null, CMIChatColor.deColorize(msg));
	    rm.show(online);

	    return true;
	}

	// For each recipient, Snd's target is set to that player before the locale manager and
	// PlaceholderAPI replace values, and the result is translated with that player as context.
	for (Player one : online) {

	    snd.setTarget(one);

	    String t = plugin.getLM().updateSnd(snd, msg);
	    t = plugin.getPlaceholderAPIManager().updatePlaceHolders(one, t);

	    RawMessage rm = RawMessage.translateRawMessage(one, CMIChatColor.deColorize(t));
	    rm.show(one);
	}
	return true;
    }
}
