/*
 * Sets or removes the unbreakable flag on the item in the target's main hand, or in the off hand
 * with "-o". The new stack is written back to the hand, the player is saved, and the sender is
 * told the new state.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.Util;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemStack;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class unbreakable implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("feedback", "{gcp}You made item [state] {gcp}for {gcs}[playerDisplayName]{gcp}.");
	c.get("breakable", "{gcd}breakable");
	c.get("unbreakable", "{gcu}unbreakable");
	c.get("noitem", "{gcw}Not holding any item in hand.");
    }

    @Override
    @CAnnotation(info = "Makes item unbreakable", tab = { "playerName%%true%%false", "true%%false", "-o" }, args = "(playerName) (true/false) (-o)", explanation = {}, regVar = { 0, 1, 2, 3 }, consoleVar = { 1, 2, 3 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String playerName = null;
	boolean unbreakable = true;
	boolean mainHand = true;
	// A later "true" or "false" overrides an earlier one, and any other word becomes the target,
	// with the last one winning. With no flags, the default is unbreakable in the main hand.
	for (String string : args) {
	    if (string.equalsIgnoreCase("true")) {
		unbreakable = true;
	    } else if (string.equalsIgnoreCase("false")) {
		unbreakable = false;
	    } else if (string.equalsIgnoreCase("-o")) {
		mainHand = false;
	    } else {
		playerName = string;
		continue;
	    }
	}

	Player player = plugin.getTarget(sender, playerName, this);

	if (player == null) {
	    return null;
	}

	ItemStack item = mainHand ? CMIItemStack.getItemInMainHand(player) : CMIItemStack.getItemInOffHand(player);

	// An empty hand sends "noitem" and returns false, unlike the null returns used for other
	// failures.
	if (item == null || item.getType() == Material.AIR) {
	    CMILC.info(this, sender, "noitem");
	    return false;
	}

	// The returned stack is the one put back in the hand, so the change takes effect even if
	// setUnbreakable builds a new stack.
	item = Util.setUnbreakable(item, unbreakable);
	if (mainHand)
	    CMIItemStack.setItemInMainHand(player, item);
	else
	    CMIItemStack.setItemInOffHand(player, item);
	plugin.save(player);
	// updateInventory is only sent to an online player, since the target may be offline.
	if (player.isOnline()) {
	    player.updateInventory();
	}

	Snd snd = new Snd().setSender(sender).setTarget(player);
	// "[state]" is filled with the localized "unbreakable" or "breakable" word.
	CMILC.info(this, sender, "feedback", snd, "[state]", unbreakable ? CMILC.getIM(this, "unbreakable") : CMILC.getIM(this, "breakable"));

	return true;
    }
}
