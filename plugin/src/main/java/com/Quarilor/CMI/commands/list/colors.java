/*
 * Shows the color and format code reference from the "List" template to a target player. In the
 * template, "&%" marks a code meant to be shown rather than applied. Each line goes through
 * CMILC.updateSnd with the sender and target first, and only afterwards is "&%" replaced by "&".
 * This order is what lets each code appear beside its sample.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Arrays;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class colors implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("List", Arrays.asList(
	    "{gcp}***************************************",
	    "     &0&%0  &1&%1  &2&%2  &3&%3  &4&%4  &5&%5  &6&%6  &7&%7",
	    "     &8&%8  &9&%9  &a&%a  &b&%b  &c&%c  &d&%d  &e&%e  &f&%f",
	    "       &%k - &kMagic&r      &%l - &lBold",
	    "       &%m - &mStrike&r     &%n - &nUline",
	    "       &%o - &oItalic&r      &%r - &rReset",
	    "{gcp}***************************************"));
    }

    @Override
    @CAnnotation(info = "Shows all possible colors", args = "(playerName)", tab = "playername", regVar = {0, 1}, consoleVar = 1, alias = true, others = true)
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {
	// Only an exact single argument is used as a name; otherwise null is passed to getTarget.
	String targetname = null;
	if (args.length == 1) {
	    targetname = args[0];
	}

	Player target = plugin.getTarget(sender, targetname, this);
	// No message is sent here when getTarget yields no player; the command just ends with null.
	if (target == null)
	    return null;

	// A resolved player who is offline gets the no-player message instead of the list.
	if (!target.isOnline()) {
	    LC.info_NoPlayer.sendMessage(sender);
	    return null;
	}

	Snd s = new Snd();
	s.setSender(sender);
	s.setTarget(target);

	for (String one : CMILC.updateSnd(CMILC.getIML(this, "List"), s)) {
	    target.sendMessage(one.replace("&%", "&"));
	}
	return true;
    }
}
