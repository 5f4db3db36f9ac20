/*
 * Awards or revokes every advancement criterion for a player and counts finished advancements. The
 * target is the first argument or the sender's own name, resolved through plugin.getUser. A second
 * argument of "award" or "revoke" changes progress while iterating all server advancements. The
 * done and not-done totals are then written through plugin.d.
 */
package com.Quarilor.CMI.commands.list.notFinished;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.VersionChecker;

import java.util.Iterator;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class advancement implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
    }

    @SuppressWarnings("deprecation")
    @Override
    @CAnnotation(priority = 48, info = "&eToggle afk mode", args = "(playerName)", tab = "playername", explanation = {}, regVar = {
	0,
	1,
	2
}, consoleVar = 1)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	// Servers below v1_11_R1 stop here with a red message.
	if (plugin.getVersionCheckManager().getVersion().isLower(VersionChecker.Version.v1_11_R1)) {
	    sender.sendMessage(ChatColor.RED + "Only for 1.9+ servers");
	    return false;
	}

	CMIUser user = plugin.getUser(sender, args.length > 0 ? args[0] : sender.getName(), this);
	if (user == null)
	    return false;
	Player player = user.getPlayer();
	// Each advancement's isDone is read after any award or revoke on it, so the totals reflect the
	// change. Without a second argument, the loop only counts.
	Iterator<Advancement> it = Bukkit.advancementIterator();
	int enabled = 0, disabled = 0;
	while (it.hasNext()) {
	    Advancement a = it.next();
	    AdvancementProgress progress = player.getAdvancementProgress(a);
	    // "award" grants only the remaining criteria and "revoke" clears only the awarded ones,
	    // matched in any case.
	    if (args.length > 1 && args[1].equalsIgnoreCase("award"))
		for (String string : progress.getRemainingCriteria()) {
		    progress.awardCriteria(string);
		}
	    if (args.length > 1 && args[1].equalsIgnoreCase("revoke"))
		for (String string : progress.getAwardedCriteria()) {
		    progress.revokeCriteria(string);
		}
	    if (progress.isDone())
		enabled++;
	    else
		disabled++;

	}
	plugin.d("Enabled: " + enabled + " disabled: " + disabled);
	return true;

    }

}
