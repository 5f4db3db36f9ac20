/*
 * Reports how a player's permission node resolves: an explicitly set value, a plugin.yml default
 * or operator status. For a node ending in a dot it shows the min and max values the permissions
 * manager derives instead. perform splits the arguments into player and node, picks one message by
 * precedence and prints it after a title line.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionInfo;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class haspermission implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("title", "{gcs}[playerDisplayName] {gcp}-> {gcs}[permission]");
	c.get("none", "{gcp}Permission is not set for player and he is not OP. Results to {gcs}[state]");
	c.get("softSet", "{gcp}Set by plugin.yml to {gcs}[state]");
	c.get("hardSet", "{gcp}Hard set to {gcs}[state] {gcp}by some plugin");
	c.get("notHardSet", "{gcp}Not hard set, can result to &cFalse {gcp}in some cases");
	c.get("ops", "{gcp}Results to {gcs}[state] {gcp}because player is OP");
	c.get("minMax", "{gcp}Min: {gcs}[min] {gcp}Max: {gcs}[max]");

    }

    @Override
    @CAnnotation(info = "Check if player has particular permission", args = "(playerName) [permissionNode]", tab = "playername", regVar = {
	    1, 2 }, consoleVar = 2, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String playerArg = null;
	String permissionArg = null;

	// The first argument without a dot becomes the player name, and every other argument
	// overwrites permissionArg, so the last one wins; for Steve cmi.fly the player is Steve and
	// the node is cmi.fly.
	for (String one : args) {
	    if (!one.contains(".") && playerArg == null) {
		playerArg = one;
		continue;
	    } else
		permissionArg = one;
	}

	Player target = plugin.getTarget(sender, playerArg, this);

	if (target == null) {
	    return null;
	}

	if (permissionArg == null)
	    return false;

	Snd snd = new Snd().setSender(sender).setTarget(target);

	// A node ending in a dot is treated as a prefix: only its min and max values are shown, and no
	// set or default state is reported.
	if (permissionArg.endsWith(".")) {
	    PermissionInfo pi = plugin.getPermissionsManager().getPermissionInfo(target, permissionArg);
	    LC.info_Spliter.sendMessage(sender);
	    CMILC.info(this, sender, "minMax", "[min]", pi.getMinValue(), "[max]", pi.getMaxValue());
	    return true;
	}

	// A leading minus is stripped here, in the hasPermission check and in the title, so -cmi.fly
	// is checked as cmi.fly.
	PermissionAttachmentInfo perm = plugin.getPermissionsManager().getSetPermission(target, permissionArg.startsWith("-") ? permissionArg.substring(1, permissionArg.length()) : permissionArg);

	// Precedence: an explicitly set permission reports its own value; otherwise the checks below
	// can replace the none message, and operator status overrides a plugin.yml default.
	String msg = perm == null ? CMILC.getIM(this, "none", "[state]", false) : CMILC.getIM(this, "hardSet", "[state]", perm.getValue());

	if (target.hasPermission(permissionArg.startsWith("-") ? permissionArg.substring(1, permissionArg.length()) : permissionArg) && perm == null) {
	    msg = CMILC.getIM(this, "softSet", "[state]", true);
	}

	if (target.isOp() && perm == null) {
	    msg = CMILC.getIM(this, "ops", "[state]", true);
	}

	LC.info_Spliter.sendMessage(sender);
	CMILC.info(this, sender, "title", snd, "[permission]", permissionArg.startsWith("-") ? permissionArg.substring(1, permissionArg.length()) : permissionArg);

	// Operators without an explicit entry also get a warning that their true result isn't hard
	// set.
	if (perm == null && target.isOp()) {
	    CMILC.info(this, sender, "notHardSet", snd);
	}

	CMILC.sendMessage(sender, msg);

	return true;
    }

}
