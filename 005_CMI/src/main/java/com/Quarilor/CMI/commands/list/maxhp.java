/*
 * Sets, raises, lowers or resets a player's maximum health, then fits their current health to the
 * new limit. perform reads the arguments in any order: action words, "-s", an online player name,
 * a number, or a placeholder that is resolved against the target later. The amount is checked
 * against the smaller of the plugin's configured limit and the server's attribute cap, and the
 * result is written as the base max health attribute on 1.9+ or through setMaxHealth on older
 * versions. Feedback goes to the sender, and to the target unless it was silenced or the target is
 * the sender.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMIAttribute;
import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.Container.CMIPlayer;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class maxhp implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
	config.get("feedback", "{gcp}You have set {gcs}[maxHp] {gcp}max hp for {gcs}[playerDisplayName]{gcp}.");
	config.get("targetfeedback", "{gcp}Your max HP was set to {gcs}[maxHp] {gcp}by {gcs}[senderDisplayName]{gcp}.");
    }

    @Override
    @CAnnotation(
	info = "Set a player's max hp",
	args = "[set/add/take/clear] [playerName] [amount] (-s)",
	tab = { "set%%add%%take%%clear", "playername" },
	explanation = {

	},
	regVar = { 1, 2, 3, 4 },
	consoleVar = { 2, 3, 4 },
	others = true
    )
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {
	boolean silent = false;

	Action action = Action.Set;

	double amount = 0;

	String amountPl = null;

	String name = null;

	// Fallback cap, kept when the Spigot setting cannot be read or is not positive.
	double maxValue = 2048;

	// Spigot caps the max health attribute through its own config
	if (Version.isSpigot()) {
	    try {
		maxValue = Bukkit.spigot().getConfig().getDouble("settings.attribute.maxHealth.max");
		if (maxValue <= 0)
		    maxValue = 2048;
	    } catch (Throwable e) {
	    }
	}

	for (String arg : args) {
	    switch (arg.toLowerCase()) {
	    case "-s":
		// Without the silent permission "-s" is ignored and the feedback still reaches the target.
		if (!PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    break;
		silent = true;
		break;
	    case "set":
		action = Action.Set;
		break;
	    case "add":
		action = Action.Add;
		break;
	    case "take":
		action = Action.Take;
		break;
	    case "clear":
		action = Action.Clear;
		break;
	    default:
		boolean isPlayer = false;
		// Only the first argument that names an online player becomes the target; later ones are
		// parsed as numbers.
		if (name == null && CMIUser.getOnlinePlayer(sender, arg, true) != null) {
		    isPlayer = true;
		    name = arg;
		}
		if (!isPlayer)
		    try {
			double nm = Double.parseDouble(arg);
			// A number above the cap is dropped, so amount stays 0 and the "no less than 1" check
			// rejects it; with a 2048 cap, "5000" fails that way.
			if (nm <= maxValue)
			    amount = nm;
		    } catch (NumberFormatException e) {
			// Any other word that is not a placeholder is taken as the player name and replaces a
			// name found earlier.
			if (plugin.getPlaceholderAPIManager().containsPlaceHolder(arg)) {
			    amountPl = arg;
			} else
			    name = arg;
		    }
		break;
	    }
	}

	Player target = plugin.getTarget(sender, name, this);
	if (target == null)
	    return null;

	// A placeholder is only used when no plain number was given, and its resolved value is cut to
	// an int.
	if (amount == 0 && amountPl != null) {
	    String added = plugin.getPlaceholderAPIManager().updatePlaceHolders(target, amountPl);

	    try {
		int test = (int) Double.parseDouble(added);
		if (test <= maxValue)
		    amount = test;
	    } catch (NumberFormatException e) {
	    }
	}

	// Clear needs no amount, so it skips this check.
	if (amount < 1 && action != Action.Clear) {
	    LC.info_NoLessThan.sendMessage(sender, "[amount]", 1);
	    return null;
	}

	// The int cast truncates, so a configured limit of 30.5 gives 30.
	double maxAllowed = (int) Math.min(plugin.getConfigManager().getMaxHp(), maxValue);

	if (amount > maxAllowed) {
	    LC.info_NoMoreThan.sendMessage(sender, "[amount]", maxAllowed);
	    return null;
	}

	double oldValue = 20;
	double value = 20;

	if (Version.isCurrentEqualOrHigher(Version.v1_9_R1)) {
	    oldValue = CMIAttribute.MAX_HEALTH.getBaseValue(target);
	} else {
	    oldValue = target.getMaxHealth();
	}

	double oldHealth = target.getHealth();

	switch (action) {
	case Set:
	    // Clamping keeps the result between 1 and maxAllowed; taking 25 from 20 gives -5, which
	    // becomes 1.
	    value = CMINumber.clamp(amount, 1, maxAllowed);
	    break;
	case Add:
	    value = CMINumber.clamp(oldValue + amount, 1, maxAllowed);
	    break;
	case Take:
	    value = CMINumber.clamp(oldValue - amount, 1, maxAllowed);
	    break;
	// Clear leaves value at its initial 20.
	default:
	    break;
	}

	if (Version.isCurrentEqualOrHigher(Version.v1_9_R1))
	    CMIAttribute.MAX_HEALTH.setBaseValue(target, value);
	else
	    target.setMaxHealth(value);

	double healthSet = CMIPlayer.getMaxHealth(target);

	// When max health shrinks, current health is lowered only if it is above the new max.
	// Otherwise amount is added to current health, capped at the new max: with health 20, max 20
	// and add 10, the max becomes 30 and health becomes 30.
	if (healthSet < oldValue) {
	    if (oldHealth > healthSet)
		target.setHealth(healthSet);
	} else
	    target.setHealth(CMINumber.clamp(healthSet < oldHealth + amount ? healthSet : (oldHealth + amount), 1, healthSet));

	plugin.save(target);

	Snd senderSound = new Snd().setSender(sender).setTarget(target);
	CMILC.info(this, sender, "feedback", senderSound, "[maxHp]", healthSet);

	if (!target.getName().equalsIgnoreCase(sender.getName()) && !silent) {
	    CMILC.info(this, target, "targetfeedback", senderSound, "[maxHp]", healthSet);
	}

	return true;
    }

    private enum Action {
	Set,
	Add,
	Take,
	Clear
    }
}
