/*
 * Turns money into a paper cheque item that carries the amount in an NBT tag. perform parses an
 * amount and an optional player name, clamps the amount to the configured maximum and checks the
 * balance. It tags a copy of the paper and fires a creation event whose listeners may cancel or
 * change the cheque and price. Money is withdrawn only afterwards and only when no player name was
 * given. The cheque is then placed in the target's hand or inventory and the target is saved.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIPlayerInventory;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.CustomNBT.CustomNBTManager;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.events.CMIChequeCreationEvent;
import com.Quarilor.CMI.utils.CMIEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.NBT.CMINBT;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class cheque implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("transferred", "{gcp}Transferred {gcp}[amount] {gcp}to your account. New balance: {gcp}[balance]");
	c.get("chequeName", "{gcp}Cheque for {gcp}[amount]");
	c.get("chequeLore", Arrays.asList("&r{gcn}Issued by {gcs}[senderDisplayName]", "&r{gcn}Right click to deposit"));
	c.get("holdPaper", "{gcp}Hold paper in your hand");
	c.get("cantUse", "{gcp}Can't use this piece of paper. It is a cheque already!");
	c.get("clarification", "{gcw}This type of cheque is no longer accepted. Please contact with staff member to update it");
    }

    @Override
    @CAnnotation(priority = 48, info = "Convert money into cheque", args = "(playerName) [amount]", tab = "playername", explanation = {}, regVar = {
	1,
	2 }, consoleVar = 2, others = false)
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {
	Long amount = null;
	String player = null;
	// The first argument that translateMoney accepts becomes the amount; parse failures are
	// swallowed, so every other argument falls through and the last one becomes the player name.
	for (String s : args) {
	    if (amount == null) {
		try {
		    Double a = CMI.getInstance().getEconomyManager().translateMoney(s);
		    if (a != null) {
			amount = a.longValue();
			continue;
		    }
		} catch (Throwable e) {
		}
	    }
	    player = s;
	}

	// Naming a player at all requires the admin cheque permission.
	if (player != null && !PermissionsManager.CMIPerm.command_cheque_admin.hasPermission(sender, true))
	    return null;

	if (amount == null)
	    return false;

	CMIUser user = plugin.getUser(sender, player, this);
	if (user == null)
	    return null;

	Player target = user.getPlayer();
	// A maximum above zero caps the amount: with max 1000, a request for 5000 becomes 1000; zero
	// or below means no cap.
	if (plugin.getEconomyManager().getMaxChequeValue() > 0 && amount > plugin.getEconomyManager().getMaxChequeValue())
	    amount = plugin.getEconomyManager().getMaxChequeValue().longValue();
	// Checked after clamping, so zero and negative amounts end the command.
	if (amount <= 0)
	    return false;

	// The balance check runs only for player senders; console senders skip it.
	if (!user.hasMoney(amount.doubleValue()) && sender instanceof Player) {
	    LC.econ_noMoney.sendMessage(sender);
	    return null;
	}

	ItemStack paper = user.getInventory().getItem(CMIPlayerInventory.CMIInventorySlot.MainHand);

	// Fresh paper is made when a player was named or paper isn't required; otherwise the target's
	// main hand must hold paper.
	if (player != null || !plugin.getEconomyManager().isChequePaperRequired()) {
	    paper = new ItemStack(Material.PAPER);
	} else if (paper == null || !paper.getType().equals(Material.PAPER)) {
	    CMILC.info(this, sender, "holdPaper");
	    return null;
	}

	// Tagging a clone leaves the held stack unchanged until its amount is reduced below.
	ItemStack itm = paper.clone();
	CMINBT nbt = new CMINBT(itm);
	// Paper already carrying either cheque tag is refused, so a cheque can't be reissued.
	if (nbt.hasNBT(CustomNBTManager.CustomNBTType.MoneyCheque.name()) || nbt.hasNBT(CustomNBTManager.CustomNBTType.CMICheque.name())) {
	    CMILC.info(this, sender, "cantUse");
	    return null;
	}
	// The amount is stored as an encoded string under the CMICheque tag; setString returns the
	// tagged item.
	itm = (ItemStack) nbt.setString(CustomNBTManager.CustomNBTType.CMICheque.name(), CMIEncoder.encode(String.valueOf(amount)));

	itm = updateLore(sender, target, itm, amount);
	CMIChequeCreationEvent event = new CMIChequeCreationEvent(target, itm, amount);
	Bukkit.getPluginManager().callEvent(event);

	if (event.isCancelled())
	    return null;

	// Cheque and price are both read back from the event, so listener changes decide what is given
	// and withdrawn.
	itm = event.getCheque();
	amount = (long) event.getPrice();

	// Cheques made for a named player are not charged to anyone.
	if (player == null)
	    user.withdraw(amount.doubleValue());

	// From a stack of papers, the hand keeps the rest and the single cheque goes to the inventory;
	// a lone paper is swapped in the hand only when paper was required.
	if (paper.getAmount() > 1) {
	    paper.setAmount(itm.getAmount() - 1);
	    itm.setAmount(1);
	    CMIItemStack.setItemInMainHand(target, paper);
	    user.getInventory().addItem(itm);
	    user.updateInventory();
	} else {
	    if (player != null || !plugin.getEconomyManager().isChequePaperRequired()) {
		user.getInventory().addItem(itm);
		user.updateInventory();
	    } else {
		CMIItemStack.setItemInMainHand(target, itm);
	    }
	}
	plugin.save(target);
	return true;
    }

    /**
     * Sets the display name to the formatted amount and replaces any existing lore with the
     * configured lines after sender and target placeholders and color codes are applied.
     */
    private static ItemStack updateLore(CommandSender sender, Player target, ItemStack item, Long amount) {
	ItemMeta meta = item.getItemMeta();
	meta.setDisplayName(CMILC.getIM("cheque", "chequeName", "[amount]", CMI.getInstance().getEconomyManager().format(amount.doubleValue())));
	List<String> lore = meta.getLore();
	if (lore == null) {
	    lore = new ArrayList<>();
	}
	// Existing lore is discarded, so an item that already had lore ends up with only the cheque
	// lines.
	lore.clear();
	Snd s = new Snd().setSender(sender).setTarget(target);
	for (String one : CMILC.getIML("cheque", "chequeLore", "[amount]", CMI.getInstance().getEconomyManager().format(amount.doubleValue()))) {
	    one = CMI.getInstance().getLM().updateSnd(s, one);
	    lore.add(CMIChatColor.translate(one));
	}

	meta.setLore(lore);
	item.setItemMeta(meta);
	return item;
    }

}
