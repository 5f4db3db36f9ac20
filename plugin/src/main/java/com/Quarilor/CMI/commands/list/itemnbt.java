/*
 * Implements a command that prints the NBT data of the item in a player's main hand between two
 * separator lines. An optional first argument names the target; any later arguments are ignored.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.NBT.CMINBT;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class itemnbt implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("jump", "{gcs}[key][type]");
	cfg.get("type", " {gcp}({gcs}[type]{gcp})");
	cfg.get("value", ": {gcs}[value]");
	cfg.get("list", "{gcp}- {gcs}[value]");
	cfg.get("noNbt", "{gcp}Item does not contain any NBT data");
    }

    @Override
    @CAnnotation(info = "Show item NBT information", args = "(playerName)", tab = {
	"playername"}, explanation = {}, regVar = {0, 1, 2}, consoleVar = 1, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String target = null;

	for (String one : args) {
	    if (target == null) {
		target = one;
		continue;
	    }
	}

	Player tr = plugin.getTarget(sender, target, this);

	if (tr == null)
	    return null;

	ItemStack item = CMIItemStack.getItemInMainHand(tr);
	if (item == null || item.getType() == Material.AIR) {
	    LC.info_nothingInHand.sendMessage(sender);
	    return null;
	}

	CMINBT nbt = new CMINBT(item);

	// An item without NBT, or whose NBT has no keys, gets a notice but still counts as success.
	if (!nbt.hasNBT() || nbt.getKeys().isEmpty()) {
	    CMILC.info(this, sender, "noNbt");
	    return true;
	}

	Object citem = CMILib.getInstance().getItemManager().getItem(item);
	// If the item manager returns nothing for the stack, false is returned without printing.
	if (citem == null)
	    return false;

	LC.info_Spliter.sendMessage(sender);
	// The listing itself is produced by the reflection manager and written to the sender.
	plugin.getReflectionManager().printItemNBT(item, sender);
	LC.info_Spliter.sendMessage(sender);

	return true;
    }

}
