/*
 * Sets a player's walk speed from a command value of 0 to 5, divided by 5 before it is handed to
 * Bukkit. perform picks a player, an amount and the -s flag out of the arguments and resolves the
 * target. It rejects amounts below 0, above 5 or above the sender's own maximum from maxSpeed.
 * Otherwise it applies and saves the speed and sends feedback unless silenced.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class walkspeed implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("feedback", "{gcp}You have set {gcs}[amount]{gcp} walk speed for {gcs}[playerDisplayName]{gcp}.");
	c.get("targetfeedback", "{gcp}Your walkspeed set to {gcs}[amount]{gcp} by {gcs}[senderDisplayName]{gcp}.");
	c.get("max", "{gcp}Max allowed walk speed for you is {gcs}[max]{gcp}.");
    }

    @Override
    @CAnnotation(info = "Set players walk speed from 0 to 5", args = "(playerName) [amount] (-s)", tab = "playername", explanation = {}, regVar = {
	1, 2, 3 }, consoleVar = { 2, 3 }, customAlias = "wspeed", others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	int silent = 0;
	// The starting value of -1 is below minAmount, so a command with no amount is refused by the
	// lower-bound check.
	double oAmount = -1;
	String oPlayer = null;
	for (String arg : args) {

	    // -s takes effect only with the silent permission, but it is always consumed, so it is
	    // never read as a player or an amount.
	    switch (arg.toLowerCase()) {
	    case "-s":
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = 1;
		continue;
	    default:
		break;
	    }

	    // The first argument that names a known user becomes the player. An argument that is
	    // neither a known user nor a number overwrites oPlayer, so an unknown name still reaches
	    // getTarget and is reported there.
	    if (oPlayer == null) {
		CMIUser user = CMIUser.getUser(arg);
		if (user != null) {
		    oPlayer = user.getName();
		    continue;
		}
	    }
	    try {
		oAmount = Double.parseDouble(arg);
		continue;
	    } catch (NumberFormatException e) {
	    }
	    oPlayer = arg;
	}

	Player target = plugin.getTarget(sender, oPlayer, this);
	if (target == null)
	    return null;

	double minAmount = 0D;

	if (oAmount < minAmount) {
	    LC.info_NoLessThan.sendMessage(sender, "[amount]", minAmount);
	    return null;
	}

	// The upper bound is 5, as the scaled walk speed cannot exceed 1.0.
	double limit = 5D;

	if (oAmount > limit) {
	    LC.info_NoMoreThan.sendMessage(sender, "[amount]", limit);
	    return null;
	}

	// The sender's own maximum is clamped to 0..limit, so a permission value above the limit
	// cannot raise it.
	double lim = CMINumber.clamp(maxSpeed(sender), 0D, limit);
	// For example, a player whose permission maximum is 3 and who asks for 4 passes the limit of 5
	// but is stopped here with the max message showing 3.
	if (oAmount > lim) {
	    CMILC.info(this, sender, "max", "[max]", lim);
	    return null;
	}

	// The amount is divided into Bukkit's speed scale: 2.5 becomes 0.5, and 5 becomes 1.0.
	target.setWalkSpeed((float) (oAmount / 5D));
	plugin.save(target);
	Snd snd = new Snd().setSender(sender).setTarget(target);

	if (silent == 0) {
	    CMILC.info(this, sender, "feedback", snd, "[amount]", oAmount);
	    // The target gets a separate message only when its name differs from the sender's,
	    // compared case-insensitively.
	    if (!target.getName().equalsIgnoreCase(sender.getName())) {
		CMILC.info(this, target, "targetfeedback", snd, "[amount]", oAmount);
	    }
	}

	return true;
    }

    /**
     * Players without the wildcard node get the highest value from their walkspeed permission
     * nodes, with 1 passed as the fallback. Console senders and wildcard holders get 10, which the
     * clamp in perform lowers to 5.
     */
    private static double maxSpeed(CommandSender sender) {
	if (sender instanceof Player && !PermissionsManager.CMIPerm.command_walkspeed_$1.hasPermission(sender, "*")) {
	    return PermissionsManager.CMIPerm.command_walkspeed_$1.getPermissionInfo((Player) sender, "")
		.getMaxValue(1D);
	} else {
	    return 10D;
	}
    }
}
