/*
 * Loads a saved inventory from one player's records onto another player. Arguments are scanned in
 * any order: "last" or an integer sets the id, and other words fill the source name and then the
 * target name. The saved inventory is fetched asynchronously and applied in its completion
 * handler, which is also where a load error is reported.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class invload implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
    }

    @Override
    @CAnnotation(info = "Load saved inventory", args = "(sourceName) (targetName) [id/last]", regVar = { 1, 2, 3 }, consoleVar = { 2, 3 }, alias = true, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        int id = 0;
        String source = null;
        String target = null;

        // For example "Steve Alex 3" gives source Steve, target Alex and id 3, and "last" maps to
        // id -1; a later number overrides an earlier one, and a third name overwrites the target.
        for (String string : args) {
            if (string.equalsIgnoreCase("last"))
                id = -1;
            else
                try {
                    id = Integer.parseInt(string);
                } catch (NumberFormatException e) {
                    if (source == null) {
                        source = string;
                    } else {
                        target = string;
                    }
                }
        }

        // Zero means no id was given or 0 was typed, and both cases are refused.
        if (id == 0) {
            LC.info_UseInteger.sendMessage(sender);
            return null;
        }

        // Either name may still be null here when fewer words were given.
        Player srcPl = plugin.getTarget(sender, source, this);
        Player targetPl = plugin.getTarget(sender, target, this);

        if (targetPl == null || srcPl == null)
            return null;

        CMIUser u = plugin.getPlayerManager().getUser(srcPl);
        // The handler checks the completion error first; on success the loaded inventory b is
        // applied to the target's user, with the sender passed along.
        plugin.getSavedInventoryManager().getInventoryById(u, id).whenComplete((b, ex) -> {

            if (ex != null) {
                sender.sendMessage("Failed to load saved inventory: " + ex.getMessage());
                return;
            }

            CMIUser u1 = plugin.getPlayerManager().getUser(targetPl);
            plugin.getSavedInventoryManager().loadInv(sender, u1, b);
        });
        // Returns before the load finishes.
        return true;
    }
}
