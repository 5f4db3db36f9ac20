/*
 * Resets the usage counter of a limited-use kit for a target player. When no kit is given, it
 * lists that player's limited kits with used and maximum counts instead. Each listed line is
 * clickable and reruns this same command for that kit and player. Arguments may come in any order:
 * the first one that names a kit is the kit, and the last remaining one is the player name.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIKitUsage;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Kits.Kit;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class kitusagereset implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("notLimited", "{gcp}Kit has no limited amount of usage");
	c.get("reset", "{gcp}Kit ({gcs}[kit]{gcp}) usage amount got reset for {gcs}[playerDisplayName]");
	c.get("list", "{gcp}[place]. {gcs}[kit] {gcp}[used]/[usages]");
	c.get("listHover", "{gcp}Click to reset");

	c.get("noCd", "{gcp}There are no kit's with usage above 0");
    }

    @Override
    @CAnnotation(info = "Reset kit usage counter", args = "(kitName) (playerName)", tab = { "kit", "playername" }, modules = "kits", regVar = { 0, 1, 2 }, consoleVar = {0, 2}, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String playerName = null;
	Kit kit = null;

	for (String s : args) {

	    // Once a kit is found, later arguments are no longer tried as kits. Each non-kit argument
	    // overwrites playerName, so the last one wins.
	    if (kit == null && (kit = plugin.getKitsManager().getKit(s, true)) != null)
		continue;

	    playerName = s;
	}

	Player target = plugin.getTarget(sender, playerName, this);
	if (target == null)
	    return null;

	CMIUser user = plugin.getPlayerManager().getUser(target);

	if (kit == null) {
	    // place counts only limited kits, so the third limited usage entry is numbered "3." even
	    // if unlimited entries came before it.
	    int place = 0;
	    for (CMIKitUsage ku : user.getKitsUsages()) {
		Kit k = ku.getKit();
		if (!k.isLimitedUse())
		    continue;
		place++;

		RawMessage rm = new RawMessage();
		// The click command is the label, this class's simple name, the kit's config name and the
		// user's name. That supplies both a kit and a player, so the rerun takes the reset path
		// below.
		rm.addText(CMILC.getIM(this, "list", "[place]", place, "[kit]", k.getConfigName(), "[usages]", k.getMaxUsages(), "[used]", user.getKitUseTimes(k))).addHover(CMILC.getIM("kitcdreset", "listHover")).addCommand(CommandsHandler.getLabel() + " " + getClass().getSimpleName() + " " + k.getConfigName() + " " + user.getName());

		rm.show(sender);
	    }

	    // No limited kits were found among the user's usage entries.
	    if (place == 0)
		CMILC.info(this, sender, "noCd");
	    return true;
	}
	// Kits without a usage limit have no counter to reset, so the command stops with a notice.
	if (!kit.isLimitedUse()) {
	    CMILC.info(this, sender, "notLimited");
	    return true;
	}

	user.resetKitUseTimes(kit);
	Snd send = new Snd();
	send.setSender(sender);
	send.setTarget(user);

	CMILC.info(this, sender, "reset", "[kit]", kit.getCommandName(), send);
	return true;
    }

}
