/*
 * Issues a warning to a player. perform parses the target, an optional category, a free-text
 * reason and -s, builds a CMIPlayerWarning and fires a CMIPlayerWarnEvent. If the event is not
 * cancelled, it stores the warning, announces it, and runs the commands set for the span of points
 * the new warning covers. The event fires before addWarning, so a cancelled event leaves the
 * user's warnings unchanged.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Warnings.CMIPlayerWarning;
import com.Quarilor.CMI.Modules.Warnings.CMIWarningCategory;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.events.CMIPlayerWarnEvent;

import java.util.List;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class warn implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("noSelfWarning", "{gcw}You can't warn yourself");
	c.get("cantBan", "{gcw}Can't warn this player");
	c.get("messageToAll",
	    "{gcs}[playerDisplayName] {gcw}got warned by {gcs}[senderDisplayName] {gcw}for: {gcs}[reason]");
	c.get("banedSilent",
	    "{gcn}[{gcu}Silent{gcn}]{gcs}[playerDisplayName] {gcw}got warned by {gcs}[senderDisplayName] {gcw}for: {gcs}[reason]");
    }

    @Override
    @CAnnotation(info = "Warn player", args = "[playerName] (category) (reason) (-s)", tab = { "playername",
	"warncategory" }, explanation = {}, regVar = -100, consoleVar = -100, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	CMIUser usr;
	String oReason = "";
	int silent = 0;
	String oPlayer = null;
	CMIWarningCategory category = null;

	// The first argument is always the player, and -s after it sets silent without a permission
	// check. A word naming a category counts as the category only while no category or reason is
	// set yet. All other words are joined with spaces into the reason; for example
	// {"Bob","spam","too","many"} with a spam category gives the reason "too many".
	for (String arg : args) {

	    if (oPlayer == null) {
		oPlayer = arg;
		continue;
	    }

	    if (arg.equalsIgnoreCase("-s")) {
		silent = 1;
		continue;
	    }

	    if (category == null && oReason.isEmpty()) {
		category = plugin.getWarningManager().getCategory(arg);
		if (category != null)
		    continue;
	    }
	    if (!oReason.isEmpty())
		oReason += " ";
	    oReason += arg;
	}

	// The target is looked up by approximate name, so a partial name can match a user.
	usr = plugin.getPlayerManager().getUserByAproxName(oPlayer);

	if (usr == null) {
	    LC.info_NoPlayer.sendMessage(sender);
	    return null;
	}

	// Self-warning is caught by an exact, case-sensitive name comparison.
	if (usr.getName().equals(sender.getName())) {
	    CMILC.info(this, sender, "noSelfWarning");
	    return null;
	}

	// Bypass holders are protected only from player senders; the console can still warn them.
	if (usr.hasPermission(PermissionsManager.CMIPerm.command_ban_bypass) && sender instanceof Player) {
	    CMILC.info(this, sender, "cantBan");
	    return null;
	}

	CMIPlayerWarning pWarning = new CMIPlayerWarning();
	pWarning.setGivenAt(System.currentTimeMillis());
	pWarning.setGivenBy(sender.getName());
	// A missing category falls back to the manager's default, and an empty reason is stored as
	// null.
	pWarning.setCategory(category == null ? CMI.getInstance().getWarningManager().getDefaultCategory() : category);
	pWarning.setReason(oReason.isEmpty() ? null : oReason);

	CMIPlayerWarnEvent bevent = new CMIPlayerWarnEvent(usr, pWarning);
	Bukkit.getServer().getPluginManager().callEvent(bevent);

	if (bevent.isCancelled())
	    return null;

	String lm = pWarning.getReason();

	usr.addWarning(pWarning);

	int points = usr.getWarningPoints();

	usr.addForDelayedSave();

	// When no reason was given, the category's default reason is announced instead.
	String reason = (lm != null && !lm.isEmpty() ? lm : pWarning.getCategory().getDefaultReason());
	Snd snd = new Snd().setSender(sender).setTarget(usr);
	// Without -s, every online player other than the sender gets the broadcast, then the sender
	// gets it once. With -s, only the warned user and the sender are told, the sender through
	// banedSilent.
	if (silent == 0) {
	    for (Player one : Bukkit.getOnlinePlayers()) {
		if (one.getName().equalsIgnoreCase(sender.getName()))
		    continue;
		CMILC.info(this, one, "messageToAll", snd, "[reason]", reason);
	    }
	    CMILC.info(this, sender, "messageToAll", snd, "[reason]", reason);
	} else {
	    CMILC.info(this, usr, "messageToAll", snd, "[reason]", reason);
	    CMILC.info(this, sender, "banedSilent", snd, "[reason]", reason);
	}

	// The span runs from the points held before this warning to the points after it; for example,
	// 7 points after a warning worth 3 gives the span 4 to 7.
	List<String> cmds = plugin.getWarningManager().getCommandsByWarns(usr.getPlayer(), points -
		pWarning.getCategory().getPoints(), points);
	if (!cmds.isEmpty())
	    plugin.getSpecializedCommandManager().processCmds(cmds);

	return true;
    }
}
