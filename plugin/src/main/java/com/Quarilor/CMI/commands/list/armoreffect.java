/*
 * Views, edits or replaces the potion effects stored in the CMIArmorEffects NBT list of the item a
 * player holds in the main hand. With no arguments, the stored entries are decoded, and any raw
 * entry causes the whole list to be rewritten in encoded form. The entries are then shown in a
 * chat list editor, and its onUpdate writes the edited list back onto whatever is held at that
 * moment. With arguments, the parsed effects are serialized and encoded, and they replace the
 * stored list.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.utils.CMIEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Chat.ChatMessageListEdit;
import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.NBT.CMINBT;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public class armoreffect implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
    }

    @Override
    @CAnnotation(info = "Modifies armor effects", args = "[potionEffect]", multiTab = "[potioneffect]", explanation = {}, regVar = -666, consoleVar = 666, alias = true, modules = "armorEffects", others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	boolean silent = false;
	String user = null;
	Set<PotionEffect> effects = new HashSet<>();
	
	// Each argument is checked in order: first "-s", then a user lookup while no user is chosen
	// yet, then potion parsing. So a first argument that matches a player name is never read as an
	// effect.
	for (String oneArg : args) {
	    String oarg = oneArg.toLowerCase();
	    if (oarg.equalsIgnoreCase("-s")) {
		silent = true;
		continue;
	    }
	    if (user == null) {
		CMIUser target = plugin.getPlayerManager().getUserByAproxName(oneArg);
		if (target != null) {
		    user = target.getName();
		    continue;
		}
	    }
	    
	    if (oneArg.contains(";;")) {
		for (String one : oneArg.split(";;")) {
		    // Parts that fail to deserialize are skipped without notice, and equal effects
		    // collapse into one because effects is a set.
		    PotionEffect pe = plugin.getUtilManager().deserializePotionEffect(one, 15);
		    if (pe != null)
			effects.add(pe);
		}
		continue;
	    }
	    
	    PotionEffect pe = plugin.getUtilManager().deserializePotionEffect(oneArg, 15);
	    if (pe != null)
		effects.add(pe);
	}
	
	Player target = plugin.getTarget(sender, user, this);
	if (target == null || !target.isOnline()) {
	    LC.info_NoPlayer.sendMessage(sender);
	    return null;
	}
	
	ItemStack item = CMILib.getInstance().getReflectionManager().getItemInMainHand(target);
	if (item == null || item.getType() == Material.AIR) {
	    LC.info_nothingInHand.sendMessage(sender);
	    return null;
	}

	// Only a call with no arguments at all opens the editor. "-s" alone counts as an argument and
	// falls through to the write path.
	if (args.length == 0) {
	    List<String> armorEffects = new CMINBT(item).getList("CMIArmorEffects");

	    if (armorEffects == null)
		armorEffects = new ArrayList<>();

	    boolean update = false;
	    
	    // A null result from decode means the entry was stored raw. It is kept as is and marks the
	    // list for an encoded rewrite.
	    for (int i = 0; i < armorEffects.size(); i++) {
		String oneEffect = armorEffects.get(i);
		
		String temp = CMIEncoder.decode(oneEffect);
		
		if (temp == null) {
		    temp = oneEffect;
		    update = true;
		}
	
		armorEffects.set(i, temp);
	    }

	    // The whole list is re-encoded and the new stack is put in the hand. The held item is then
	    // read again, so later steps see the rewritten stack.
	    if (update) {
		List<String> newNBT = CMIEncoder.encode(new ArrayList<String>(armorEffects));
		if (!newNBT.isEmpty()) {
		    item = plugin.getNMS().setNBTList(item, "CMIArmorEffects", newNBT);
		    CMILib.getInstance().getReflectionManager().setItemInMainHand(target, item);
		}
		
		target.updateInventory();
		item = CMILib.getInstance().getReflectionManager().getItemInMainHand(target);
	    }
	    
	    // Editor updates write into whatever is held at edit time.
	    ArrayList<String> list = new ArrayList<String>(armorEffects);
	    // Entries that deserialize are shown as Name:level, plus ":v" when the effect has
	    // particles, where level is the amplifier plus one. For example, amplifier 1 with
	    // particles shows as "Speed:2:v". Entries that fail to deserialize stay raw.
	    for (int i = 0; i < list.size(); i++) {
		String oneEffect = list.get(i);
		PotionEffect potionEffect = plugin.getUtilManager().deserializePotionEffect(oneEffect);
		if (potionEffect == null)
		    continue;
		// From 1.16 R1 on, the name comes from the effect's namespaced key path; older servers use
		// getName.
		if (Version.isCurrentEqualOrHigher(Version.v1_16_R1))
		    list.set(i, CMIText.everyFirstToUpperCase(potionEffect.getType().getKey().getKey(), false) + ":" + (potionEffect.getAmplifier() + 1) + (potionEffect.hasParticles() ? ":v" : ""));
		else 
		    list.set(i, CMIText.everyFirstToUpperCase(potionEffect.getType().getName(), false) + ":" + (potionEffect.getAmplifier() + 1) + (potionEffect.hasParticles() ? ":v" : ""));
	    }

	    // Ten entries per page, starting on page 1.
	    PageInfo pi = new PageInfo(10, list.size(), 1);
	    LC.info_Spliter.sendMessage(sender);
	    new ChatMessageListEdit(target, list, ChatMessageListEdit.ChatEditType.String) {
		@Override
		public void onUpdate() {
		    // Lines joined with ";;" are split into separate entries, both in the editor's list
		    // and in the copy that gets saved.
		    List<String> cl = new ArrayList<>();
		    for (String x : list)
			cl.addAll(Arrays.asList(x.split(";;")));
		    list.clear();
		    list.addAll(cl);
		    for (int i = 0; i < cl.size(); i++) {
			// "speed:2:v" becomes "Speed:15:2:v", and "speed" with no colon becomes "Speed:15".
			cl.set(i, CMIText.firstToUpperCase(cl.get(i).split(":")[0]) + ":15" + (cl.get(i).contains(":") ? ":" + cl.get(i).split(":", 2)[1] : ""));
		    }

		    List<String> newNBT = CMIEncoder.encode(cl);
		    
		    // The held item is read at save time, so the edit lands on whatever the target holds
		    // then. An empty hand drops the update.
		    ItemStack held = CMILib.getInstance().getReflectionManager().getItemInMainHand(target);
		    if (held == null || held.getType() == Material.AIR)
			return;

		    // An empty encoded list removes the CMIArmorEffects key from the item instead of
		    // storing an empty list.
		    if (!newNBT.isEmpty()) {
			ItemStack item = plugin.getNMS().setNBTList(held, "CMIArmorEffects", newNBT);
			CMILib.getInstance().getReflectionManager().setItemInMainHand(target, item);
		    } else {
			CMINBT nbt = new CMINBT(held);
			ItemStack item = (ItemStack) nbt.remove("CMIArmorEffects");
			CMILib.getInstance().getReflectionManager().setItemInMainHand(target, item);
		    }
		    target.updateInventory();
		}
	    }.print();
	    pi.autoPagination(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName());
	    return true;
	}

	// Effects that fail to serialize are dropped. If encoding gives an empty list, for example
	// because no argument parsed as an effect, the item stays unchanged.
	List<String> effectIDs = new ArrayList<>();
	for (PotionEffect one : effects) {
	    String s = plugin.getUtilManager().serializePotionEffect(one);
	    if (s != null)
		effectIDs.add(s);
	}

	List<String> newNBT = CMIEncoder.encode(effectIDs);
	    
	if (!newNBT.isEmpty()) {
	    item = plugin.getNMS().setNBTList(item, "CMIArmorEffects", newNBT);
	    CMILib.getInstance().getReflectionManager().setItemInMainHand(target, item);
	}

	return true;
    }

}
