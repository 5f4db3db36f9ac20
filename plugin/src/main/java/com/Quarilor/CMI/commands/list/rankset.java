/*
 * Handles the rank-set command. It scans the arguments for a rank name, the -cmd and -cost flags
 * and a player name, resolves the target user and assigns the rank directly, running the rank's
 * rankup actions only when a flag asks for them. After queueing a save it recalculates the rank.
 * When permission checking is on and the recalculated rank differs from the one just set, it
 * reports the mismatch to the console before confirming to the sender.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Ranks.CMIRank;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;

public class rankset implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
        // Default text for the "set" message; [rankName] is filled with the rank's display name
        // when the command succeeds.
        cfg.get("set", "{gcp}Rank changed for {gcs}[playerDisplayName] {gcp}to {gcs}[rankName]");
    }

    @Override
    @CAnnotation(priority = 110, info = "Set a players rank", args = "(playerName) [rankName] (-cmd) (-cost)", tab = { "playername", "rankname", "-cmd%%",
	"-cost%%" }, explanation = { "-cmd will perform command defined for that rank rankup",
	    "-cost will charge player with money, exp or items if defined for that rank rankup",
	    "player will get rank even if he doesnt have enough money, exp or required items" }, regVar = { 1, 2, 3, 4 }, consoleVar = { 2, 3, 4 },
	modules = "ranks", others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	CMIRank CMIRank = null;
	String playerName = null;
	Boolean cmd = false;
	Boolean cost = false;

	// Only the first argument that matches a known rank becomes the rank. Later words fall through
	// and, unless they are -cmd or -cost, overwrite playerName, so with "name Gold Silver" the
	// rank is Gold and the player name ends up "Silver".
	for (String s : args) {
	    if (CMIRank == null && (CMIRank = plugin.getRankManager().getRank(s)) != null) {
		continue;
	    }
	    if (s.equalsIgnoreCase("-cmd")) {
		cmd = true;
	    } else if (s.equalsIgnoreCase("-cost")) {
		cost = true;
	    } else
		playerName = s;
	}

	// The user is resolved before the rank is checked, so an unknown player is reported ahead of a
	// missing rank.
	CMIUser user = plugin.getUser(sender, playerName, this);
	if (user == null)
	    return null;

	if (CMIRank == null) {
	    CMILC.info("rankinfo", sender, "noRank");
	    return null;
	}
	
	user.setRank(CMIRank);
	// Without -cmd or -cost, setRank alone assigns the rank and finalizeRankup is never called.
	if (cmd || cost)
	    CMIRank.finalizeRankup(user, cmd, cost);

	user.addForDelayedSave();
	// Recalculation can move the user to a different rank than the one just set, which the
	// comparison below detects.
	user.recalculateRank();

	if (!CMIRank.getName().equals(user.getRank().getName()) && plugin.getRankManager().isPermissionCheck()) {
	    plugin.consoleMessage("&4Failed to derank &2" + user.getName() + " &4into &2" + CMIRank.getName() + " &4rank, result was &2" + user.getRank().getName()
		+ "&4. This can be caused by player having permission access to higher rank");
	}

	Snd snd = new Snd().setSender(sender).setTarget(user);

	CMILC.info(this, sender, "set", "[rankName]", CMIRank.getDisplayName(), snd);
	return true;
    }
}
