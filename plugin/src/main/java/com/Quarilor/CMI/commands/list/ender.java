/*
 * Opens an ender chest: the first name picks whose chest, and the optional second name picks who
 * sees it. When viewer and owner are the same player, that player's own ender chest opens directly
 * with a window title built from the locale. Otherwise the plugin's ender chest manager opens the
 * owner's chest for the viewer, and the command sender gets feedback.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ender implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("title", "{gcs}[playerDisplayName] {gcp}Ender Chest");
        c.get("feedback", "{gcp}You are editing {gcs}[playerDisplayName] {gcp}enderchest.");

    }

    @Override
    @CAnnotation(info = "Opens players ender chest", args = "(playerName) (playerName)",
    tab = {"playerName", "playerName"}, regVar = { 0, 1, 2 }, consoleVar = 2, customAlias = { "ce", "ec", "cend", "enderchest", "oe", "echest"}, others = true,
    explanation = {"cmi.command.ender.preventmodify - prevents inventory modifications", "cmi.enderedit - allows to edit opened inventory"})
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        String p = null;
        String s = null;
        // The first word is the chest owner; every later word overwrites s, so the last one names
        // the viewer.
        for (String one : args) {
            if (p == null) {
                p = one;
            } else {
                s = one;
            }
        }

        Player target = plugin.getTarget(sender, p, this);
        if (target == null) {
            return null;
        }

        Player sen = plugin.getTarget(sender, s, this);
        if (sen == null) {
            return null;
        }

        // Names are compared without regard to case to decide whether the viewer is opening their
        // own chest.
        if (sen.getName().equalsIgnoreCase(target.getName())) {
            sen.openInventory(sen.getEnderChest());
            Snd snd = new Snd().setSender(sen).setTarget(target);
            CMILib.getInstance().getReflectionManager().updateInventoryTitle(sen, CMILC.getIM("ender", "title", snd));
            return true;
        }

        // The feedback goes to the command sender, who may differ from the player viewing the
        // chest.
        Snd snd = new Snd().setSender(sender).setTarget(target);
        plugin.getEnderChestManager().openEnderChest(sen, target);
        CMILC.info(this, sender, "feedback", snd);
        return true;
    }

}
