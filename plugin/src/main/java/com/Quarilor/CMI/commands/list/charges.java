/*
 * Shows or edits a player's spawner charges. Each argument is matched case-insensitively against
 * an action keyword or "-f"; other tokens are parsed as an integer amount or else taken as the
 * player name. Info prints the current and maximum charges plus the cooldown. Every edit action
 * also needs the edit permission and afterwards prints the updated charge line.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class charges implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("charges", "{gcp}* Charges: {gcs}[current]{gcp}/{gcs}[max] [bypass]");
	c.get("cd", "{gcp}* CD: {gcs}[cdtime] {gcp}Next in: {gcs}[time]");
	c.get("bypass", "{gcs}(Bypass)");
	c.get("allUsed", "{gcp}All charges used! Next in [time]");
	c.get("noGroup", "{gcp}Don't have assigned charge group");
	c.get("cantBreak", "{gcp}You can't break until you will have assigned charge group");
	c.get("minusCd", "{gcp} Minus {gcs}[sec]{gcp}sec on spawner charge cooldown");
	c.get("add", "{gcp}Added {gcs}[amount] {gcp}spawner charges for {gcs}[playerDisplayName]");
	c.get("set", "{gcp}Set {gcs}[amount] {gcp}spawner charges for {gcs}[playerDisplayName]");
	c.get("clear", "{gcp}Cleared all spawner charges for {gcs}[playerDisplayName]");
	c.get("reset", "{gcp}Reset spawner charge group for {gcs}[playerDisplayName]");
	c.get("take", "{gcp}Took {gcs}[amount] {gcp}spawner charges from {gcs}[playerDisplayName]");
    }

    @CAnnotation(regVar = { 0, 1, 2, 3, 4 }, consoleVar = { 1, 2, 3, 4 }, others = true, info = "Shows left spawner charges", alias = true, args = "[playerName] [add/set/take/clear/reset] (-f)", tab = { "playername", "add%%set%%take%%clear%%reset" }, modules = "spawnercharge")
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String playerName = null;
	// Info is the default when no action keyword appears; with several keywords the last one wins.
	Action action = Action.Info;
	int amount = 0;
	boolean force = false;
	for (String one : args) {
	    switch (one.toLowerCase()) {
	    case "add":
		action = Action.Add;
		continue;
	    case "set":
		action = Action.Set;
		continue;
	    case "clear":
		action = Action.Clear;
		continue;
	    case "take":
		action = Action.Take;
		continue;
	    case "-f":
		force = true;
		continue;
	    case "reset":
		action = Action.Reset;
		continue;
	    }
	    // Numeric tokens set the amount, so a purely numeric player name cannot be given; other
	    // tokens become the name, with the last one winning.
	    try {
		amount = Integer.parseInt(one);
	    } catch (NumberFormatException e) {
		playerName = one;
	    }
	}

	Player target = plugin.getTarget(sender, playerName, this);
	if (target == null)
	    return null;

	CMIUser user = plugin.getPlayerManager().getUser(target);

	// Bypass only changes the displayed label here, not any count.
	boolean bypass = user.hasPermission(PermissionsManager.CMIPerm.spawners_charge_bypass);
	if (action == Action.Info) {
	    // Without a charge group there is nothing to show, so only the notice is sent.
	    if (!user.getPCharge().have()) {
		CMILC.info(this, sender, "noGroup");
		return null;
	    }
	    LC.info_Spliter.sendMessage(sender);
	    CMILC.info(this, sender, "charges", "[current]", user.getPCharge().getCharges(), "[max]", user.getPCharge().getMaxCharges(), "[bypass]", bypass ? CMILC.getIM(this, "bypass") : "");
	    // The cooldown is multiplied by 1000 before formatting, e.g. 90 becomes 90000.
	    CMILC.info(this, sender, "cd", "[cdtime]", CMITimeManager.to24hourShort(Long.valueOf(user.getPCharge().getCooldown() * 1000)), "[time]", user.getPCharge().getLeftTime());
	    LC.info_Spliter.sendMessage(sender);
	    return true;
	}

	// Edits require this extra permission; the Info path above does not check it.
	if (!PermissionsManager.CMIPerm.command_charges_edit.hasPermission(sender, true))
	    return null;

	switch (action) {
	case Set:	   
	    // The amount is passed as parsed, so it may be 0 or negative.
	    user.getPCharge().setCharges(amount);
	    CMILC.info(this, sender, "set", "[amount]", amount, user);
	    break;
	case Add:
	    // Add with a zero or negative amount changes nothing and sends no add message, though the
	    // charge line below still prints.
	    if (amount > 0) {
		user.getPCharge().addCharge(amount, force);
		CMILC.info(this, sender, "add", "[amount]", amount, user);
	    }
	    break;
	case Clear:
	    user.getPCharge().setCharges(0);
	    CMILC.info(this, sender, "clear", user);
	    break;
	case Take:
	    // The -f flag reaches only addCharge and takeCharge; Set, Clear and Reset ignore it.
	    user.getPCharge().takeCharge(amount, force);
	    CMILC.info(this, sender, "take", "[amount]", amount, user);
	    break;
	case Reset:
	    user.getPCharge().reset();
	    CMILC.info(this, sender, "reset", user);
	    break;
	default:
	    break;
	}

	// Charges are re-read after the edit so the sender sees the resulting values.
	CMILC.info(this, sender, "charges", "[current]", user.getPCharge().getCharges(), "[max]", user.getPCharge().getMaxCharges(), "[bypass]", bypass ? CMILC.getIM(this, "bypass") : "");

	return true;
    }

    /**
     * Info has no keyword and is reachable only as the default.
     */
    private enum Action {
	Set, Add, Clear, Take, Info, Reset;
    }

}
