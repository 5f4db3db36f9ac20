/*
 * Saves an online player's current inventory as a new saved entry, optionally under a given id. A
 * CMIInventory is created from the player's name and UUID, filled by generateCMIInventory, then
 * stored asynchronously by saveInventory. The completion callback sends the saved message with the
 * current time and the assigned id. For player senders it also shows the owner's inventory list.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.SavedInv.CMIInventory;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.DateFormat;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class invsave implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
    }

    @Override
    @CAnnotation(priority = 200, info = "Save inventory", args = "(playerName) (id) (-s)", tab = {"playername", "-s%%"},
        explanation = {},
        regVar = {0, 1, 2, 3},
        consoleVar = {1, 2, 3},
        alias = true, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        Integer id = null;
        String originalOwner = null;
        boolean silent = false;

        for (String one : args) {

            // Every argument is first tried as a number, so the last number wins. -s only counts
            // when the sender has the silent permission; otherwise it is taken as a player name
            // like any other non-number.
            try {
                id = Integer.parseInt(one);
            } catch (Exception e) {
                if (one.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
                    silent = true;
                else
                    originalOwner = one;
            }
        }

        Player owner = plugin.getTarget(sender, originalOwner, this);
        if (owner == null)
            return null;

        // The flag is copied into an effectively final local so the lambda below can read it.
        boolean s = silent;

        CMIInventory cmiInv = new CMIInventory(owner.getName(), owner.getUniqueId());
        plugin.getSavedInventoryManager().generateCMIInventory(cmiInv, null, null);
        plugin.getSavedInventoryManager().saveInventory(cmiInv, id).whenComplete((inventory, ex) -> {
            if (s)
                return;
            CMILC.info_InventorySave_saved.sendMessage(sender, "[time]", DateFormat.MiliToDate(System.currentTimeMillis()), "[id]",
                inventory.getId());
            if (sender instanceof Player) {
                plugin.getSavedInventoryManager().InvList(sender, owner);
            }
        });

        return true;
    }
}
