/*
 * Kills an online player from a command. The arguments are scanned for flags, a damage cause name
 * and a target name. A damage event carrying that cause is then fired, so other plugins can cancel
 * it, and only after that is the target's health set to zero. The forced flag lets a sender with
 * the byforce permission override a cancellation. The kill itself is scheduled in process once
 * perform has passed all its checks.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIDamageCause;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

public class kill implements Cmd {
    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("cantKill", "{gcp}Can't kill, protected by another plugin, game/god mode. Use {gcs}-forced {gcp}variable");
	cfg.get("lackOfAccess", "{gcp}Can't use force kill without permission.");
	cfg.get("killed", "{gcp}Killed {gcs}[playerDisplayName]");
    }

    @Override
    @CAnnotation(info = "Kill player", args = "[playerName] (-forced) (damageCause) (-s) (-lightning)",
	multiTab = "[playerName] -forced,[damageCause],-s,-lightning -forced,-s,-lightning -forced,-s,-lightning")
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String pname = null;

	CMIDamageCause cause = null;

	boolean silent = false;
	boolean force = false;

	boolean lightning = false;
	// Arguments may come in any order. Any word that is not a flag and not the first recognised
	// damage cause becomes the target name, so the last such word wins. A -s sent by someone
	// without the silent permission is not taken as a flag and falls through to the later checks.
	for (String one : args) {
	    if (one.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
		silent = true;
	    } else if (one.equalsIgnoreCase("-lightning")) {
		lightning = true;
	    } else if (one.equalsIgnoreCase("-forced") || one.equalsIgnoreCase("-force")) {
		force = true;
	    } else if (cause == null && (cause = CMIDamageCause.getByName(one)) != null) {
		// first recognized damage cause name is taken as the cause
	    } else {
		pname = one;
	    }
	}

	Player target = plugin.getTarget(sender, pname, this);
	if (target == null || !target.isOnline()) {
	    LC.info_NotOnline.sendMessage(sender);
	    return null;
	}

	// With no cause given, killing yourself defaults to SUICIDE and killing anyone else to CUSTOM.
	// A cause whose underlying Bukkit cause is null ends the command with false.
	if (cause == null)
	    cause = sender.getName().equals(target.getName()) ? CMIDamageCause.SUICIDE : CMIDamageCause.CUSTOM;
	if (cause.getCause() == null)
	    return false;

	EntityDamageEvent eve = null;


	// The event always carries Short.MAX_VALUE (32767) as its damage. On 1.20 R3 and newer, the
	// constructor taking a DamageSource is tried first, and the older constructor is used if that
	// throws.
	if (Version.isCurrentEqualOrHigher(Version.v1_20_R3)) {
	    try {
		eve = new org.bukkit.event.entity.EntityDamageEvent(target, cause.getCause(), DamageSource.builder(DamageType.GENERIC).build(), Short.MAX_VALUE);
	    } catch (Throwable e) {
		eve = new org.bukkit.event.entity.EntityDamageEvent(target, cause.getCause(), Short.MAX_VALUE);
	    }
	} else {
	    eve = new org.bukkit.event.entity.EntityDamageEvent(target, cause.getCause(), Short.MAX_VALUE);
	}

	Bukkit.getPluginManager().callEvent(eve);
	// A cancelled event stops the kill unless -forced was given and the sender has the byforce
	// permission. Example: cancelled with -forced but no permission sends lackOfAccess; cancelled
	// without -forced sends cantKill.
	if (eve.isCancelled() && (force && !PermissionsManager.CMIPerm.command_kill_byforce.hasPermission(sender) || force == false)) {
	    if (force && !PermissionsManager.CMIPerm.command_kill_byforce.hasPermission(sender, true)) {
		CMILC.info(this, sender, "lackOfAccess");
	    } else {
		CMILC.info(this, sender, "cantKill");
	    }
	    return null;
	}

	process(target, eve, lightning, silent, sender);

	return true;
    }

    /**
     * Runs on the target entity's scheduler. The event is stored as the last damage cause before
     * health is set to zero. The lightning is only a visual effect. No confirmation is sent when
     * silent or when the sender killed themselves.
     */
    private void process(final Player target, final EntityDamageEvent eve, final boolean lightning, final boolean silent, final CommandSender sender) {
	CMIScheduler.runAtEntity(CMI.getInstance(), target, () -> {
	    target.setLastDamageCause(eve);
	    target.setHealth(0);
	    if (lightning)
		target.getWorld().strikeLightningEffect(target.getLocation());

	    if (!silent && !sender.getName().equalsIgnoreCase(target.getName()))
		CMILC.info(this, sender, "killed", target);

	});
    }

}
