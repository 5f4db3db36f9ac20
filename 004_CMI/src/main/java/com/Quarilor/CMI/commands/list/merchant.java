/*
 * Opens a villager trade window of a chosen profession for a target player. Arguments are read in
 * order: a profession name, then the name of an online player, then a level that is clamped to 1
 * through 5. On 1.17 and higher a temporary villager is spawned ten blocks below the player, its
 * offers for every level up to the chosen one are gathered, it is removed, and a standalone
 * merchant titled with the profession's locale text is opened. On older versions the villager
 * itself is opened and then removed; below 1.9 the command only sends a notice.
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
import org.bukkit.entity.Villager.Profession;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

public class merchant implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
        cfg.get("incorrect", "&cIncorrect profession.");

        cfg.get("feedback", "&eYou have opened &6[type] &etrade for &3[playerDisplayName]&e (&3[offon]&e).");
        cfg.get("targetfeedback", "&3[senderDisplayName]&e opened &6[type] &etrade for you.");
        try {
            // Each profession except NONE gets a title key; FARMER becomes key professions.farmer
            // with its default from CMIText.firstToUpperCase. A failure while listing is printed
            // and the rest of the keys are skipped.
            for (Profession one : Profession.values()) {
                if (one.toString().equals("NONE"))
                    continue;
                cfg.get("professions." + one.toString().toLowerCase(), CMIText.firstToUpperCase(one.toString()));
            }
        } catch (Throwable ee) {
            ee.printStackTrace();
        }
    }

    @CAnnotation(info = "&eOpen merchant trade window", args = "[type] (playerName) (level)", tab = {
        "merchants", "playername", "1%%2%%3%%4%%5"}, regVar = {1, 2, 3}, consoleVar = {1, 2, 3}, others = true, alias = true)
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        if (Version.isCurrentLower(Version.v1_9_R1)) {
            sender.sendMessage("Temporaly disabled. Works only on 1.9+ versions");
            return true;
        }

        Profession type = null;
        String playername = null;

        int version = 0;

        for (String one : args) {

            // Until a profession matches, every argument is tried as one, so "bob farmer" still
            // selects farmer.
            if (type == null) {
                for (Profession t : Profession.values()) {
                    if (t.name().equalsIgnoreCase(one))
                        type = t;
                }
            } else if (playername == null && CMIUser.getOnlinePlayer(sender, one, true) != null) {
                playername = one;
            } else {
                // The first argument that parses as a number sets the level; a parse failure
                // leaves it at 0 so a later argument can still set it.
                if (version == 0) {
                    try {
                        version = Integer.parseInt(one);
                    } catch (Throwable e) {
                    }
                }
            }
        }
        // A missing or 0 level becomes 1, 9 becomes 5 and -3 becomes 1.
        version = Math.min(Math.max(version, 1), 5);

        Player p = null;
        p = plugin.getTarget(sender, playername, this);
        if (p == null)
            return null;

        // NORMAL and HUSK are rejected with the same message as an unknown profession.
        if (type != null) {
            if (type.name().equalsIgnoreCase("NORMAL"))
                type = null;
        }
        if (type == null || type.name().equalsIgnoreCase("HUSK")) {
            CMILC.info(this, sender, "incorrect");
            return null;
        }

        Snd inf = new Snd().setSender(sender).setTarget(p);
        CMILC.info(this, sender, "feedback", inf, "[type]", type.name().toLowerCase());
        // The target is told only when they are not the sender.
        if (!p.getName().equalsIgnoreCase(sender.getName()))
            CMILC.info(this, p, "targetfeedback", inf, "[type]", type.name().toLowerCase());

        if (Version.isCurrentEqualOrHigher(Version.v1_17_R1)) {
            List<MerchantRecipe> recipes = new ArrayList<>();
            // Level 3 yields the offers of levels 1, 2 and 3 added one after another to recipes.
            Villager v = (Villager) p.getWorld().spawnEntity(p.getLocation().add(0, -10D, 0), EntityType.VILLAGER);
            // Collect the offers of every level up to the requested one
            for (int i = 1; i <= version; i++) {
                v.setProfession(Profession.NONE);
                v.setProfession(type);
                v.setVillagerLevel(i);
                recipes.addAll(v.getRecipes());
            }
            v.remove();
            // Create merchant with new trade offers
            Merchant m = Bukkit.createMerchant(CMILC.getIM(merchant.class, "professions." + type.toString().toLowerCase()));
            m.setRecipes(recipes);
            // The true flag asks Bukkit to open the window even if the merchant is already
            // trading.
            p.openMerchant(m, true);
        } else {
            Villager v = (Villager) p.getWorld().spawnEntity(p.getLocation().add(0, -10D, 0), EntityType.VILLAGER);
            v.setProfession(type);
            p.openMerchant(v, true);
            v.remove();
        }

        return true;
    }
}
