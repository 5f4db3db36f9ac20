/*
 * Heals one target or every online player by a fixed amount, by a percentage of max health, or
 * fully. By default it also puts out fire, tops up food and saturation, and clears effects listed
 * in the RemoveNegativeEffects config. Arguments are parsed into flags, a target and an amount,
 * and the target list is built. Each player is then updated and saved, and feedback is sent per
 * player or as one summary count.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Particl.ParticleManager;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.Container.CMIPlayer;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;

public class heal implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("feedback", "{gcp}You have healed {gcs}[playerDisplayName]{gcp}.");
	cfg.get("feedbackMulti", "{gcp}You have healed {gcs}[count] {gcp}players.");
	cfg.get("targetfeedback", "{gcp}You have been healed by {gcs}[senderDisplayName]{gcp}.");
    }

    @Override
    @CAnnotation(info = "Heal player", args = "[playerName/all] (healamount/healpercent) (-nofeed) (-ignoreffects) (-dontextinguish)", tab = {
	"playername%%all",
	"!-nofeed%%!-ignoreffects%%!-dontextinguish",
	"!-nofeed%%!-ignoreffects%%!-dontextinguish",
	"!-nofeed%%!-ignoreffects%%!-dontextinguish" }, regVar = { 0, 1, 2, 3, 4, 5, 6 }, consoleVar = { 1, 2, 3, 4,
	    5, 6 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	boolean silent = false;

	String targetName = null;
	boolean percent = false;
	int holAmountInt = 0;

	boolean feed = true;
	boolean ignoreEffect = true;
	boolean extinguish = true;

	List<Player> all = new ArrayList<Player>();

	// A word not matching a flag becomes the target only if it resolves to an online player;
	// otherwise the first such word feeds the amount. A value with % becomes a percentage, and a
	// plain integer above 10000 resets to 0, which means a full heal. A non-number, or any word
	// after a nonzero amount, overwrites the target name.
	for (String one : args) {
	    if (one.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		silent = true;
	    else if (one.equalsIgnoreCase("-nofeed") || one.equalsIgnoreCase("-nofeeding") || one.equalsIgnoreCase(
		"-dontfeed"))
		feed = false;
	    else if (one.equalsIgnoreCase("-ignoreffects"))
		ignoreEffect = false;
	    else if (one.equalsIgnoreCase("-dontextinguish"))
		extinguish = false;
	    else if (targetName == null && CMIUser.getOnlinePlayer(sender, one, true) != null)
		targetName = one;
	    else if (holAmountInt == 0) {
		if (one.contains("%")) {
		    try {
			holAmountInt = Integer.parseInt(one.replace("%", ""));
			percent = true;
		    } catch (NumberFormatException npe) {
		    }
		} else {
		    try {
			holAmountInt = Integer.parseInt(one);
			if (holAmountInt > 10000) {
			    holAmountInt = 0;
			}
		    } catch (NumberFormatException npe) {
			targetName = one;
		    }
		}
	    } else
		targetName = one;
	}

	if (targetName != null && (targetName.equalsIgnoreCase("*") || targetName.equalsIgnoreCase("all"))) {
	    if (!PermissionsManager.CMIPerm.command_heal_all.hasPermission(sender, true))
		return null;
	    // Player senders collect only players they can see, while the console collects everyone
	    // online.
	    for (Player pl : Bukkit.getOnlinePlayers()) {
		if (sender instanceof Player) {
		    CommandSender s = sender;
		    Player p = (Player) s;
		    if (p.canSee(pl))
			all.add(pl);
		} else
		    all.add(pl);
	    }
	} else {
	    Player player = plugin.getTarget(sender, targetName, this);

	    if (player == null)
		return null;

	    all.add(player);
	}

	if (all.isEmpty())
	    return null;

	// Negative amounts count as positive, so -5 heals 5.
	int holAmountLong = CMINumber.abs(holAmountInt);

	for (Player player : all) {

	    // Max health is kept at 0.1 or more, so the clamp and setHealth below never use zero.
	    double maxHealth = CMINumber.clamp(CMIPlayer.getMaxHealth(player), 0.1, Integer.MAX_VALUE);
	    double CmyHealh = player.getHealth();

	    // Dead players are skipped and receive no feedback.
	    if (CmyHealh <= 0)
		continue;

	    if (holAmountLong != 0) {
		int healAmount = holAmountLong;
		// The percentage is taken of max health and truncated, e.g. max 20 with 50% adds 10; the
		// sum is then clamped, so health 15 plus 10 becomes 20.
		if (percent)
		    healAmount = (int) ((maxHealth * holAmountLong) / 100D);
		player.setHealth(CMINumber.clamp(CmyHealh + healAmount, 0.1, maxHealth));
	    } else
		player.setHealth(maxHealth);

	    if (extinguish)
		player.setFireTicks(0);

	    if (feed) {
		if (player.getFoodLevel() < 20)
		    player.setFoodLevel(20);

		if (player.getSaturation() < 10)
		    player.setSaturation(10);
	    }

	    // ignoreEffect starts true and -ignoreffects sets it false; while it is true, every active
	    // effect whose type name matches a RemoveNegativeEffects entry, ignoring case, is removed.
	    if (ignoreEffect) {
		for (PotionEffect cmiEff : player.getActivePotionEffects()) {
		    if (cmiEff == null || cmiEff.getType() == null)
			continue;
		    for (String oneEffect : plugin.getConfigManager().RemoveNegativeEffects) {
			if (cmiEff.getType().getName().equalsIgnoreCase(oneEffect)) {
			    player.removePotionEffect(cmiEff.getType());
			}
		    }
		}
	    }

	    plugin.save(player);

	    if (ParticleManager.CMIPresetAnimations.Healing.isEnabled()) {
		ParticleManager.CMIPresetAnimations.Healing.show(player);
	    }

	    Snd lm = new Snd().setSender(sender).setTarget(player);

	    // For one target the sender gets feedback here; for several, only the count summary after
	    // the loop goes to the sender, while each healed player other than the sender still gets
	    // targetfeedback.
	    if (all.size() == 1 && !silent) {
		CMILC.info(this, sender, "feedback", lm);
	    }
	    if (!player.getName().equalsIgnoreCase(sender.getName()) && !silent) {
		CMILC.info(this, player, "targetfeedback", lm);
	    }
	    plugin.getNMS().unloadData(player);
	}

	if (all.size() > 1 && !silent) {
	    CMILC.info(this, sender, "feedbackMulti", "[count]", all.size());
	}

	return true;
    }
}
