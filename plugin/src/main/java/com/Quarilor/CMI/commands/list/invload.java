/*
 * Loads one player's saved inventory into another player's inventory. A numeric argument or "last"
 * (-1) sets the id; the first name is the source and the second is the receiver. Both names are
 * resolved with getTarget before the inventory is fetched asynchronously and handed to loadInv in
 * the completion callback.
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
    @CAnnotation(info = "Load saved inventory", args = "(sourceName) (targetName) [id/last]",
        regVar = {1, 2, 3},
        consoleVar = {2, 3},
        alias = true, others = true, multiTab = "[playerName],!last,1 [playerName],!last,1 !last,1")
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        int invId = 0;
        String owner = null;
        String owner2 = null;
        // A third or later name overwrites owner2, and a later number overwrites an earlier id.
        for (String one : args) {
            if (one.equalsIgnoreCase("last")) {
                invId = -1;
            } else
                try {
                    invId = Integer.parseInt(one);
                } catch (NumberFormatException e) {
                    if (owner == null) {
                        owner = one;
                    } else {
                        owner2 = one;
                    }
                }
        }

        // Zero means no id was given, so an explicit 0 is refused the same way.
        if (invId == 0) {
            LC.info_UseInteger.sendMessage(sender);
            return null;
        }

        Player via = plugin.getTarget(sender, owner, this);

        Player to = plugin.getTarget(sender, owner2, this);

        if (to == null || via == null)
            return null;

        CMIUser user = plugin.getPlayerManager().getUser(via);

        plugin.getSavedInventoryManager().getInventoryById(user, invId).whenComplete((inv, ex) -> {
            // The receiver's user is looked up inside the callback. Any exception from loadInv is
            // printed rather than reported to the sender.
            CMIUser toUser = plugin.getPlayerManager().getUser(to);
            try {
                plugin.getSavedInventoryManager().loadInv(sender, toUser, inv);
            } catch (Exception e) {
                e.printStackTrace(); 
            }
        });

        return true;
    }
}
