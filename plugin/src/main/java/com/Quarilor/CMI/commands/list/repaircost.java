/*
 * Reports what repairing a player's hand, off-hand, armor or whole inventory would cost. It uses
 * the same repairType item sources as the repair command but never changes items or charges money.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIItemRepair;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.List;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class repaircost implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
	c.get("feedback", "{gcp}Repair cost: {gcs}[amount]");
	c.get("noNeed", "{gcp}No need to repair");
    }

    @Override
    @CAnnotation(info = "Check items repair cost", args = "(hand/offhand/armor/all) (playerName)", multiTab = "hand,offhand,armor,all [playername]", regVar = {
	    0,
	    1,
	    2 }, consoleVar = {
		    1,
		    2 }, alias = true, others = true)
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {

	String playerName = null;
	repair.repairType rt = repair.repairType.hand;

	// Tokens that are not a repair type become the player name. With no type given, the held item
	// is priced.
	for (String s : args) {
	    repair.repairType c = repair.repairType.get(s);
	    if (c != null)
		rt = c;
	    else
		playerName = s;
	}

	Player target = plugin.getTarget(sender, playerName, this);

	if (target == null)
	    return null;

	List<ItemStack> items = rt.getItems(target);
	double cost = CMIItemRepair.getRepairCost(items);

	// The cost is formatted by the economy manager and sent even when it is zero.
	CMILC.info(this, sender, "feedback", "[amount]", plugin.getEconomyManager().format(cost));
	return true;
    }
}
