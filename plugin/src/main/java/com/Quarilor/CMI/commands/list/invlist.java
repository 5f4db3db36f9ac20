/*
 * Shows a player's saved inventory list. The optional first argument names the player, getTarget
 * resolves it to an online player, and that player's user record is handed to the saved inventory
 * manager to build the list for the sender.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class invlist implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
    }

    @Override
    @CAnnotation(priority = 230,
        info = "Show saved inventories list",
        args = "(playerName)",
        tab = "playername",
        regVar = {0, 1},
        consoleVar = 666,
        alias = true, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        String playerName = null;
        // Only args[0] is read; further arguments are ignored.
        if (args.length > 0)
            playerName = args[0];

        Player owner = plugin.getTarget(sender, playerName, this);
        if (owner == null)
            return null;

        CMIUser user = plugin.getPlayerManager().getUser(owner);

        plugin.getSavedInventoryManager().InvList(sender, user);

        return true;
    }
}
