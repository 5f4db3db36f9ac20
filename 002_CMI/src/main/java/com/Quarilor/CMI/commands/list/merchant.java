/*
 * Opens a villager trade window of a chosen profession for a target player. perform reads a
 * profession, an optional online player name and an optional level from the arguments, and
 * resolves the target through the plugin. It rejects NORMAL and HUSK, then sends feedback. On
 * 1.17+ it spawns a temporary villager under the target, collects its recipes level by level,
 * removes it, and opens a standalone merchant titled from the locale. On older servers it opens
 * the spawned villager itself. getExtra and perform both take profession names from
 * getVillagerProfessions.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.CMIVillagerProfession;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

public class merchant implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("incorrect", "{gcw}Incorrect profession.");
        c.get("feedback", "{gcp}You have opened {gcs}[type] {gcp}trade for {gcs}[playerDisplayName]{gcp}.");
        c.get("targetfeedback", "{gcs}[senderDisplayName]{gcp} opened {gcs}[type] {gcp}trade for you.");
        // The catch wraps the whole loop, so one failing profession skips the title keys for all
        // professions after it without breaking locale loading.
        try {
            for (Villager.Profession one : getVillagerProfessions()) {
                String name = CMIVillagerProfession.getName(one);
                if (name.equals("NONE"))
                    continue;
                // The lowercase key matches the "professions." key that perform builds for the
                // merchant window title, for example FARMER becomes professions.farmer.
                c.get("professions." + name.toLowerCase(), CMIText.firstToUpperCase(name));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the professions by reflectively calling the static values method of
     * Villager.Profession, in the order that method returns them. On any failure it prints the
     * stack trace and returns whatever was collected before the failure, which may be an empty
     * list.
     */
    public static List<Villager.Profession> getVillagerProfessions() {
        List<Villager.Profession> list = new ArrayList<>();
        try {
            Class<?> clazz = Class.forName("org.bukkit.entity.Villager$Profession");
            Method m = clazz.getMethod("values");

            // The values method is static, so it is invoked with a null receiver.
            for (Object one : (Object[]) m.invoke(null)) {
                list.add((Villager.Profession) one);
            }
            return list;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }

    @Override
    @CAnnotation(info = "Open merchant trade window", args = "[type] (playerName) (level)", tab = {
        "merchants", "playername", "1%%2%%3%%4%%5"
    }, regVar = {
        1, 2, 3
    }, consoleVar = {
        1, 2, 3
    }, alias = true, others = true)
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {

        // Servers below 1.9 only get a fixed text and the command reports success.
        if (Version.isCurrentLower(Version.v1_9_R1)) {
            sender.sendMessage("Temporaly disabled. Works only on 1.9+ versions");
            return true;
        }

        Villager.Profession toSpawn = null;
        String type = "";
        String playerName = null;
        int level = 0;

        // Each argument is first tried as a profession name, ignoring case. Once a profession is
        // found, the first argument naming an online player becomes the player name, and the first
        // parsable integer becomes the level. For example "farmer Steve 3" gives FARMER, Steve and
        // level 3. Unmatched arguments before the profession are ignored.
        for (String one : args) {
            if (toSpawn == null) {
                for (Villager.Profession p : getVillagerProfessions()) {
                    if (p == null)
                        continue;
                    String name = CMIVillagerProfession.getName(p);
                    if (name.equalsIgnoreCase(one)) {
                        toSpawn = p;
                        type = name;
                    }
                }
            } else {
                if (playerName == null && CMIUser.getOnlinePlayer(sender, one, true) != null) {
                    playerName = one;
                    continue;
                }
                if (level == 0) {
                    try {
                        level = Integer.parseInt(one);
                    } catch (Throwable e) {
                    }
                }
            }
        }
        // Clamps the level into 1..5, so a missing level (0) becomes 1, 9 becomes 5 and -2 becomes
        // 1.
        level = Math.min(Math.max(level, 1), 5);

        Player target = plugin.getTarget(sender, playerName, this);
        if (target == null) {
            return null;
        }

        if (toSpawn != null) {
            // NORMAL and HUSK are refused with the same message as an unknown profession.
            if (type.equalsIgnoreCase("NORMAL") || type.equalsIgnoreCase("HUSK")) {
                toSpawn = null;
            }
        }

        if (toSpawn == null) {
            CMILC.info(this, sender, "incorrect");
            return null;
        }

        Snd info = new Snd().setSender(sender).setTarget(target);
        CMILC.info(this, sender, "feedback", info, "[type]", type.toLowerCase());
        // The target message is skipped when the sender is the target, compared by name without
        // case.
        if (!target.getName().equalsIgnoreCase(sender.getName())) {
            CMILC.info(this, target, "targetfeedback", info, "[type]", type.toLowerCase());
        }

        // The villager is spawned 10 blocks below the target's location.
        Location loc = target.getLocation().add(0, -10, 0);
        if (Version.isCurrentEqualOrHigher(Version.v1_17_R1)) {
            List<MerchantRecipe> list = new ArrayList<>();
            Villager villager = (Villager) target.getWorld().spawnEntity(loc, EntityType.VILLAGER);
            // Collect the trades of every level up to the requested one
            for (int l = 1; l <= level; l++) {
                // Each pass resets the profession to NONE, reapplies it, sets the level and
                // appends the recipes reported. Level 3 therefore yields the lists read at levels
                // 1, 2 and 3, concatenated.
                villager.setProfession(Villager.Profession.NONE);
                villager.setProfession(toSpawn);
                villager.setVillagerLevel(l);
                list.addAll(villager.getRecipes());
            }
            // The villager is removed before the window opens, because the merchant only uses the
            // collected recipe list.
            villager.remove();
            Merchant m = Bukkit.createMerchant(CMILC.getIM(merchant.class, "professions." + type.toLowerCase()));
            m.setRecipes(list);
            target.openMerchant(m, true);
        } else {
            Villager villager = (Villager) target.getWorld().spawnEntity(loc, EntityType.VILLAGER);
            villager.setProfession(toSpawn);
            // On this path the level is ignored, and the villager is removed right after the
            // window is opened.
            target.openMerchant(villager, true);
            villager.remove();
        }
        return true;
    }
}
