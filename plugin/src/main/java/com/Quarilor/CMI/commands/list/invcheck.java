/*
 * Opens a saved inventory of a player for viewing, or for editing with -e. Arguments are read in
 * any order: "last" sets the id to -1, "-e" needs the edit permission, a number becomes the id and
 * anything else becomes the player name. The id is then looked up asynchronously through the saved
 * inventory manager. Its completion callback opens the inventory or reports that the id does not
 * exist.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class invcheck implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
    }

    @Override
    @CAnnotation(info = "Open saved inventory in preview mode",
        args = "(playerName) [id] (-e) (last)", tab = "playerName",
        explanation = {},
        regVar = {0, 1, 2, 3}, consoleVar = {}, alias = true, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        Player player = (Player) sender;

        int invId = 0;
        String playerName = null;
        boolean preview = true;

        // Later arguments overwrite earlier ones, so with two numbers the last one wins. A missing
        // -e permission aborts the whole command at once.
        for (String one : args) {
            if (one.equalsIgnoreCase("last")) {
                invId = -1;
            } else if (one.equalsIgnoreCase("-e")) {
                if (PermissionsManager.CMIPerm.command_invcheck_edit.hasPermission(sender, true)) {
                    preview = false;
                } else {
                    return null;
                }
            } else
                try {
                    invId = Integer.parseInt(one);
                } catch (NumberFormatException e) {
                    playerName = one;
                }
        }

        CMIUser target = plugin.getUser(sender, playerName, this);
        if (target == null)
            return null;

        // Without an id, show the list of saved inventories instead
        if (invId == 0) {
            Bukkit.dispatchCommand(sender, "cmi invlist " + target.getName());
            return true;
        }

        openSavedInv(player, target, invId, preview);

        return true;
    }

    private void openSavedInv(Player sender, CMIUser target, int id, boolean preview) {
        // The callback only checks for a null inventory. When the lookup completes exceptionally,
        // inv is null and the same missing-id message is sent.
        CMI.getInstance().getSavedInventoryManager().getInventoryById(target, id).whenComplete((inv, ex) -> {
            if (inv == null) {
                CMILC.info_InventorySave_IdDontExist.sendMessage(sender);
                return;
            }
            CMI.getInstance().getSavedInventoryManager().openSavedInv(sender, inv, preview);
        });
    }
}
