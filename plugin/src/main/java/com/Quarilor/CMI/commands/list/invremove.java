/*
 * Deletes one, the last, or all saved inventories of a player and reports the result. Arguments
 * are matched in any order, and any text that is neither a number nor a keyword is taken as the
 * owner name. The boolean that removeUserInventory completes with picks the deleted or the
 * cannot-find message.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;

public class invremove implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
    }

    @Override
    @CAnnotation(info = "Remove saved inventories for player", args = "(playerName) [id/all/last]", tab = "playername",
        regVar = {1, 2},
        consoleVar = 2,
        alias = true, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        int invId = 0;
        String owner = null;

        // -2 selects all inventories, -1 the last one
        for (String one : args) {
            // Keywords are compared ignoring case, and a later argument overwrites the id chosen
            // by an earlier one.
            if (one.equalsIgnoreCase("all")) {
                invId = -2;
            } else if (one.equalsIgnoreCase("last")) {
                invId = -1;
            } else {
                try {
                    invId = Integer.parseInt(one);
                } catch (NumberFormatException e) {
                    owner = one;
                }
            }
        }

        // With no id argument, invId stays 0 and is passed to the manager as it is.
        CMIUser user = plugin.getUser(sender, owner, this);
        if (user == null)
            return null;

        plugin.getSavedInventoryManager().removeUserInventory(user, invId).whenComplete((res, ex) -> {
            if (res) {
                CMILC.info_InventorySave_Deleted.sendMessage(sender);
            } else {
                CMILC.info_InventorySave_CantFind.sendMessage(sender);
            }
        });

        return true;
    }
}
