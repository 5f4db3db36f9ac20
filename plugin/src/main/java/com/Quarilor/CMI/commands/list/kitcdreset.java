/*
 * Resets kit cooldowns by rewriting a user's last-use time so the kit's delay has just run out.
 * With a kit and a player it resets that player; with a kit and "all" it resets every known user
 * still on cooldown and forces a batch save. With only a player it lists that player's kits still
 * on cooldown as clickable lines that run this command for each kit.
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

import java.util.Map;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class kitcdreset implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("notCd", "{gcp}Kit is not in cooldown stage");
	c.get("reset", "{gcp}Kit ({gcs}[kit]{gcp}) cooldown got reset for {gcs}[playerDisplayName]");
	c.get("resetAll", "{gcp}Kit ({gcs}[kit]{gcp}) cooldown got reset for {gcs}[count] {gcp}players");
	c.get("list", "{gcp}[place]. {gcs}[kit] {gcp}[time]");
	c.get("listHover", "{gcp}Click to reset");
	c.get("noCd", "{gcp}There are no kit's on cooldown");
    }

    @Override
    @CAnnotation(
	info = "Reset kit timer",
	args = "(kitName) (playerName/all)",
	tab = { "kit", "playername%%all" },
	modules = "kits",
	regVar = { 0, 1, 2 },
	consoleVar = { 0, 2 },
	others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String user = null;
	Kit kit = null;

	for (String arg : args) {
	    // Arguments are tried as kit names until one resolves; every other argument, before or
	    // after it, is stored in user, so the last one wins.
	    if (kit != null || (kit = plugin.getKitsManager().getKit(arg, true)) == null)
		user = arg;
	}

	CMIUser cu = null;

	// "all" skips resolving a single player, leaving cu null.
	if (user == null || !user.equalsIgnoreCase("all")) {
	    Player target = plugin.getTarget(sender, user, this);
	    if (target == null)
		return null;
	    cu = plugin.getPlayerManager().getUser(target);
	}

	if (kit != null || cu == null) {
	    if (kit == null) {
		// kit.class names the kit command class, so this reuses that command's "noKit" message.
		CMILC.info(kit.class.getSimpleName(), sender, "noKit");
		return null;
	    }

	    if (user != null && user.equalsIgnoreCase("all")) {
		int count = 0;
		for (Map.Entry<?, CMIUser> one : plugin.getPlayerManager().getAllUsers().entrySet()) {
		    CMIUser tu = one.getValue();
		    if (tu.getKitUseTimeIn(kit) == 0)
			continue;
		    // With a 3600 s delay at time T this stores T − 3,600,000, so last use plus delay
		    // equals T and the cooldown ends now; users with no time left are skipped.
		    tu.addKit(kit, System.currentTimeMillis() - kit.getDelay() * 1000, false);
		    tu.addForDelayedSave();
		    count++;
		}

		// Saves the queued users at once instead of waiting for the delayed save.
		plugin.getDbManager().startRapidSave();
		plugin.getDbManager().saveBatch(false);

		Snd snd = new Snd();
		snd.setSender(sender);

		CMILC.info(this, sender, "resetAll", "[kit]", kit.getCommandName(), "[count]", count, snd);

		return true;
	    }

	    if (cu == null)
		return false;

	    // Zero time left means the kit is not on cooldown, which is reported as a success.
	    if (cu.getKitUseTimeIn(kit) == 0) {
		CMILC.info(this, sender, "notCd");
		return true;
	    }

	    cu.addKit(kit, System.currentTimeMillis() - kit.getDelay() * 1000, false);

	    Snd snd = new Snd();
	    snd.setSender(sender);
	    snd.setTarget(cu);

	    CMILC.info(this, sender, "reset", "[kit]", kit.getCommandName(), snd);
	    return true;
	}

	int count = 0;
	// Without a kit name, lists only this user's kits with time left, numbered from 1.
	for (CMIKitUsage one : cu.getKitsUsages()) {
	    if (cu.getKitUseTimeIn(one.getKit()) == 0)
		continue;

	    ++count;

	    RawMessage rm = new RawMessage();
	    rm.addText(CMILC.getIM(this, "list", "[place]", count, "[kit]", one.getKit().getConfigName(), "[time]", CMITimeManager.to24hourShort(cu.getKitUseTimeIn(one.getKit()))));
	    rm.addHover(CMILC.getIM(this, "listHover"));
	    // Clicking a line runs the reset for that kit's config name and this user's name.
	    rm.addCommand("cmi kitcdreset " + one.getKit().getConfigName() + " " + cu.getName());
	    rm.show(sender);
	}

	if (count == 0) {
	    CMILC.info(this, sender, "noCd");
	}

	return true;
    }
}
