/*
 * Runs the effect command. It applies, extends, shortens or clears potion effects on a player, and
 * handles offline targets as well as online ones. It reads the arguments in any order into local
 * settings, resolves the target, and may adjust the new effect against the effect the target
 * already has. It then either applies that one effect or removes them all. The two message keys it
 * registers are what it reports unless -s was given.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIPotionEffect;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class effect implements Cmd {

    @Override
    public void getExtra(ConfigReader f) {
	f.get("feedback", "&ePotion effect &6[effect] &eadded to &3[playerDisplayName]&e for &6[sec]sec&e with power of &6[power] &e(&3[offon]&e).");
	f.get("cleared", "&ePotion effects have been cleared for &3[playerDisplayName]&e (&3[offon]&e).");
    }

    /**
     * Says how a signed duration argument is used: add for "+N", take for "-N", and def for a
     * plain number, which sets the duration outright.
     */
    private enum durationAction {
	add, take, def;
    }

    @CAnnotation(priority = 115, info = "&eAdds potion effect to player. use clear to remove all effects", args = "[playername] [effect/clear] (duration) (multiplier) (-s) (-visual)", 
	tab = { "playername", "potioneffect", "%%60", "%%1"}, 
	explanation = { "-visual will add visible bubbles and icon on top right corner",
		"Examples:",
	"/cmi effect quarilor nightvision 60 1 - will give 60 sec night vision for Quarilor",
	"/cmi effect quarilor nightvision +10 - will add 10 sec to current night vision time",
	"/cmi effect quarilor nightvision -10 - will take out 10 sec from current night vision time"
	}, regVar = { 1, 2, 3, 4, 5, 6 }, consoleVar = { 1, 2, 3, 4, 5, 6 })
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	PotionEffectType effectType = null;
	int duration = 0;
	durationAction durAction = durationAction.def;
	int power = 0;
	int clear = 0;
	String targetName = null;
	int quite = 0;
	boolean visual = false;

	// The flag checks come before the numeric parsing, so "-s" and "-visual" are never read as a
	// negative duration. The first token that CMIPotionEffect resolves becomes the effect. The
	// first token that parses to a non-zero integer becomes the duration. The next integer becomes
	// the power. Any other non-numeric token becomes the target name, and the last one wins.
	// Further numbers are dropped.
	for (String one : args) {
	    if (one.equalsIgnoreCase("clear")) {
		clear = 1;
		continue;
	    }
	    if (one.equalsIgnoreCase("-visual")) {
		visual = true;
		continue;
	    }
	    if (one.equalsIgnoreCase("-s")) {
		quite = 1;
		continue;
	    }
	    if (effectType == null) {
		effectType = CMIPotionEffect.get(one);
		if (effectType != null)
		    continue;
	    }
	    // A token like "0" leaves duration at 0, so the next number is also tried as a duration
	    // and not as the power.
	    if (duration == 0) {
		try {
		    if (one.startsWith("+")) {
			duration = Integer.parseInt(one.replace("+", ""));
			durAction = durationAction.add;
		    } else if (one.startsWith("-")) {
			duration = Integer.parseInt(one.replace("-", ""));
			durAction = durationAction.take;
		    } else {
			duration = Integer.parseInt(one);
		    }
		    continue;
		} catch (NumberFormatException nf) {
		}
	    }
	    if (duration != 0 && power == 0) {
		try {
		    power = Integer.parseInt(one);
		    continue;
		} catch (NumberFormatException nf) {
		}
	    }
	    try {
		Integer.parseInt(one);
	    } catch (NumberFormatException nf) {
		targetName = one;
	    }
	}

	if (effectType == null && clear == 0) {
	    plugin.getCommandManager().sendUsage(sender, this.getClass().getSimpleName());
	    return true;
	}

	// A missing duration defaults to 60 seconds, which is 1200 ticks further down.
	if (duration == 0 && clear == 0)
	    duration = 60;
	// Power is typed starting from 1 but the amplifier starts from 0. So "2" becomes amplifier 1,
	// and a missing power (0) becomes -1, which is raised to 0.
	if (--power < 0)
	    power = 0;

	Player target = plugin.getTarget(sender, targetName, this);
	if (target == null)
	    return true;
	Snd send = new Snd().setSender(sender).setTarget(target);

	// Durations are in ticks, 20 per second. The effect is built before the clear check, and the
	// clear branch never applies it.
	PotionEffect effect = new PotionEffect(effectType == null ? PotionEffectType.ABSORPTION : effectType, duration * 20, power, true, visual);

	switch (durAction) {
	// Extends the current effect and keeps its amplifier. For example, 400 ticks left plus "+10"
	// gives 600 ticks. If the target has no such effect, the plain effect built above is used.
	case add:
	    PotionEffect currentE = target.getPotionEffect(effectType == null ? PotionEffectType.ABSORPTION : effectType);
	    if (currentE != null)
		effect = new PotionEffect(effectType == null ? PotionEffectType.ABSORPTION : effectType, duration * 20 + currentE.getDuration(), currentE.getAmplifier(), true, visual);
	    break;
	    // Shortens the current effect and keeps its amplifier. For example, 400 ticks minus "-10"
	    // gives 200 ticks. If the target has no such effect, the command returns with no message.
	    case take:
	    PotionEffect currentT = target.getPotionEffect(effectType == null ? PotionEffectType.ABSORPTION : effectType);
	    if (currentT != null) {
		int finalDuration = (currentT.getDuration() - duration * 20);
		// Going under 1 tick removes only this effect type from the target.
		if (finalDuration < 1) {
		    target.removePotionEffect(effect.getType());
		    if (!target.isOnline())
			target.saveData();
		    if (quite == 0)
			plugin.info(this, sender, "cleared", send, "[offon]", CMILC.getOffOn(target));
		    return true;
		}
		effect = new PotionEffect(effectType == null ? PotionEffectType.ABSORPTION : effectType, finalDuration, currentT.getAmplifier(), true, visual);
	    } else
		return true;
	    break;
	default:
	    break;
	}

	if (clear == 0) {
	    // Removing the effect type first means the target ends up with exactly the computed
	    // duration and amplifier. Offline players go through the plugin's NMS layer instead.
	    if (target.isOnline()) {
		target.removePotionEffect(effect.getType());
		target.addPotionEffect(effect);
	    } else
		plugin.getNMS().setPotionEffects(target, effect);

	    // Ticks are turned back into seconds and the amplifier back into a power starting from 1,
	    // so the message matches what was typed.
	    if (quite == 0)
		plugin.info(this, sender, "feedback", send, "[effect]", effect.getType().getName().toLowerCase(), "[sec]", effect.getDuration() / 20, "[power]", effect.getAmplifier() + 1, "[offon]", CMILC.getOffOn(target));
	} else {
	    if (target.isOnline()) {
		for (PotionEffect one : target.getActivePotionEffects())
		    target.removePotionEffect(one.getType());
	    } else
		plugin.getNMS().clearPotionEffects(target);
	    if (quite == 0)
		plugin.info(this, sender, "cleared", send, "[offon]", CMILC.getOffOn(target));
	}

	return true;
    }
}
