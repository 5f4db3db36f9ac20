/*
 * Kills the sender or a named online player by firing a SUICIDE damage event for Short.MAX_VALUE
 * damage, then damaging the player and forcing health to zero if they survive. The event is built
 * first so it can be stored as the last damage cause and passed to listeners. Its cancelled state
 * and final damage only decide whether feedback and the broadcast are sent. When the sender
 * targets themselves, a totem of undying in either hand stops the command, but only after the
 * event has already fired.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;

public class suicide implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
        c.get("feedback", "{gcp}Goodbye cruel world...");
        c.get("message", "{gcs}[playerDisplayName] {gcp}took their own life");
        c.get("totem", "{gcp}Can't use while holding totem");
    }

    @Override
    @CAnnotation(info = "Kill your self", args = "[playerName] (-s)", explanation = {}, others = true, priority = 110, tab = {
	    "playername", "-s" }, regVar = { 0, 1, 2 }, consoleVar = { 1, 2 })
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	// Set to 1 only when -s is given and the sender holds the silent permission; any other
	// argument is taken as the target name, so the last one wins.
	int silent = 0;

	String name = null;

	for (String one : args) {
	    switch (one.toLowerCase()) {
	    case "-s":
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = 1;
		break;
	    default:
		name = one;
		break;
	    }
	}

	// A null name lets getUser resolve the target from the sender; a null result ends the command.
	CMIUser user = plugin.getUser(sender, name, this);
	if (user == null)
	    return null;

	if (!user.isOnline()) {
	    LC.info_NotOnline.sendMessage(sender);
	    return null;
	}

	Snd send = new Snd().setSender(sender).setTarget(user);

	Event event = null;

	// Newer servers get the constructor that takes a DamageSource; if that throws, the older
	// three-argument constructor is used instead.
	if (Version.isCurrentEqualOrHigher(Version.v1_20_R3)) {
	    try {
		event = new EntityDamageEvent(user.getPlayer(), DamageCause.SUICIDE, DamageSource.builder(DamageType.GENERIC).build(), Short.MAX_VALUE);
	    } catch (Throwable e) {
		event = new EntityDamageEvent(user.getPlayer(), DamageCause.SUICIDE, Short.MAX_VALUE);
	    }
	} else
	    event = new EntityDamageEvent(user.getPlayer(), DamageCause.SUICIDE, Short.MAX_VALUE);

	// Stored before callEvent so listeners and later death handling see SUICIDE as the cause.
	user.getPlayer().setLastDamageCause((EntityDamageEvent) event);

	Bukkit.getServer().getPluginManager().callEvent(event);

	// The totem check applies only to self-use, compared by name; a totem held by another targeted
	// player does not block the command.
	if (sender.getName().equals(user.getName())) {
	    ItemStack one = user.getItemInHand();
	    if (one != null) {
		CMIMaterial m = CMIMaterial.get(one);
		if (m.equals(CMIMaterial.TOTEM_OF_UNDYING)) {
		    CMILC.info(this, sender, "totem", send);
		    return null;
		}
	    }

	    one = user.getItemInOffHand();
	    if (one != null) {
		CMIMaterial m = CMIMaterial.get(one);
		if (m.equals(CMIMaterial.TOTEM_OF_UNDYING)) {
		    CMILC.info(this, sender, "totem", send);
		    return null;
		}
	    }
	}

	if (silent == 0 && !((EntityDamageEvent) event).isCancelled() && ((EntityDamageEvent) event).getFinalDamage() > 0D) {
	    CMILC.info(this, sender, "feedback", send);
	    for (Player one : Bukkit.getOnlinePlayers()) {
		if (!one.getName().equalsIgnoreCase(sender.getName()))
		    CMILC.info(this, one, "message", send);
	    }
	}

	// The kill runs even if the event was cancelled. Health is then forced to 0 in case the damage
	// left the player alive, and any exception from setHealth is ignored.
	if (user.getPlayer().isOnline())
	    user.getPlayer().damage(Short.MAX_VALUE);
	try {
	    if (user.getPlayer().getHealth() > 0D && user.getPlayer().isOnline())
		user.getPlayer().setHealth(0D);
	} catch (Exception e) {
	}
	return true;
    }
}
