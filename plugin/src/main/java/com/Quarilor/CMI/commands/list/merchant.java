/*
 * Opens a villager trade window of a chosen profession for a player. getExtra registers the
 * messages and a display name for each profession, and it gets that list from
 * getVillagerProfessions, which calls the Profession values() method by reflection. perform takes
 * the first argument that matches a profession, and later arguments as a player name or a level.
 * Before 1.17 it opens a temporary villager's own trades. On 1.17+ it gathers recipes for levels 1
 * up to the chosen level into a new Merchant, titled with the profession's configured name.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

public class merchant implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
	config.get("incorrect", "{gcw}Incorrect profession.");
	config.get("feedback", "{gcp}You have opened {gcs}[type] {gcp}trade for {gcs}[playerDisplayName]{gcp}.");
	config.get("targetfeedback", "{gcs}[senderDisplayName]{gcp} opened {gcs}[type] {gcp}trade for you.");

	try {
	    for (Villager.Profession one : getVillagerProfessions()) {
		// NONE gets no display-name entry.
		if (one.toString().equals("NONE"))
		    continue;
		config.get("professions." + one.toString().toLowerCase(), CMIText.firstToUpperCase(one.toString()));
	    }
	} catch (Throwable e) {
	    e.printStackTrace();
	}
    }

    public static List<Villager.Profession> getVillagerProfessions() {
	List<Villager.Profession> professions = new ArrayList<>();
	try {
	    // Failures are printed and the list that was built so far is returned, which may be empty.
	    Object[] prof = (Object[]) Class.forName("org.bukkit.entity.Villager$Profession").getMethod("values").invoke(null);

	    for (Object one : prof) {
		professions.add((Villager.Profession) one);
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	}

	return professions;
    }

    @Override
    @CAnnotation(
	info = "Open merchant trade window",
	args = "[type] (playerName) (level)",
	tab = { "merchants", "playername", "1%%2%%3%%4%%5" },
	regVar = { 1, 2, 3 },
	consoleVar = { 1, 2, 3 },
	alias = true,
	others = true
    )
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {

	if (Version.isCurrentLower(Version.v1_9_R1)) {
	    sender.sendMessage("Temporaly disabled. Works only on 1.9+ versions");
	    return true;
	}

	Villager.Profession prof = null;
	String profName = "";

	String name = null;

	int villagerLvl = 0;
	for (String arg : args) {

	    // Until a profession matches, each argument is tested only against profession names; words
	    // that do not match are ignored.
	    if (prof == null) {
		for (Villager.Profession one : getVillagerProfessions()) {
		    if (one == null)
			continue;

		    // On 1.13+ the constant name is compared; older versions compare toString().
		    if (Version.isCurrentEqualOrHigher(Version.v1_13_R1)) {
			if (one.name().equalsIgnoreCase(arg)) {
			    prof = one;
			    profName = one.name();
			}
		    } else if (one.toString().equalsIgnoreCase(arg)) {
			prof = one;
			profName = one.toString();
		    }
		}
	    } else {
		boolean isPlayer = false;
		if (name == null && CMIUser.getOnlinePlayer(sender, arg, true) != null) {
		    isPlayer = true;
		    name = arg;
		}

		// The level comes from the first integer argument that is not a player name; other text is
		// ignored.
		if (!isPlayer && villagerLvl == 0) {
		    try {
			villagerLvl = Integer.parseInt(arg);
		    } catch (Throwable e) {
		    }
		}

	    }
	}

	// Clamped to 1..5: a missing level (0) becomes 1, and 9 becomes 5.
	villagerLvl = Math.min(Math.max(villagerLvl, 1), 5);

	Player target = plugin.getTarget(sender, name, this);
	if (target == null)
	    return null;

	// NORMAL and HUSK are treated as an incorrect profession.
	if (prof != null && (profName.equalsIgnoreCase("NORMAL") || profName.equalsIgnoreCase("HUSK")))
	    prof = null;

	if (prof == null) {
	    CMILC.info(this, sender, "incorrect");
	    return null;
	}

	Snd senderSound = new Snd().setSender(sender).setTarget(target);
	CMILC.info(this, sender, "feedback", senderSound, "[type]", profName.toLowerCase());

	if (!target.getName().equalsIgnoreCase(sender.getName())) {
	    CMILC.info(this, target, "targetfeedback", senderSound, "[type]", profName.toLowerCase());
	}

	// A temporary villager spawned below the player provides the trades
	if (!Version.isCurrentEqualOrHigher(Version.v1_17_R1)) {
	    // The villager is spawned 10 blocks below the player and removed as soon as the window is
	    // open.
	    Villager one = (Villager) target.getWorld().spawnEntity(target.getLocation().add(0, -10, 0), EntityType.VILLAGER);
	    one.setProfession(prof);
	    target.openMerchant(one, true);
	    one.remove();
	} else {
	    List<MerchantRecipe> list = new ArrayList<>();

	    Villager one = (Villager) target.getWorld().spawnEntity(target.getLocation().add(0, -10, 0), EntityType.VILLAGER);
	    // Each pass sets the profession again, sets level i and appends that level's recipes in
	    // order; with level 3, the recipes from levels 1, 2 and 3 are added with no duplicate
	    // filtering.
	    for (int i = 1; i <= villagerLvl; i++) {
		one.setProfession(Villager.Profession.NONE);
		one.setProfession(prof);
		one.setVillagerLevel(i);
		list.addAll(one.getRecipes());
	    }
	    one.remove();

	    // The title is read from the professions.<name> key that getExtra registered.
	    Merchant merchant = Bukkit.createMerchant(CMILC.getIM(merchant.class, "professions." + prof.toString().toLowerCase()));
	    merchant.setRecipes(list);

	    target.openMerchant(merchant, true);
	}

	return true;
    }

}
