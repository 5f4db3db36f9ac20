/*
 * Opens another player's inventory for the sending player to edit. The named user is resolved and
 * then refused if no player object exists, if it is the sender, if the name is blacklisted for a
 * non-op sender, or if the target is offline while offline editing is disabled. Only after these
 * checks is the inventory view opened and feedback sent.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class inv implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("feedback", "{gcp}You are editing {gcs}[playerDisplayName] {gcp}inventory.");
    }

    @Override
    @CAnnotation(info = "Opens players inventory", args = "[playerName]", tab = "playername", explanation = { "cmi.command.inv.preventmodify - prevents inventory editing" , "cmi.invedit - allows to edit inventory", "cmi.command.inv.location - shows players location" }, regVar = 1, consoleVar = 666, customAlias = { "cinv", "invsee", "oi" })
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        Player player = (Player) sender;

        CMIUser user = plugin.getUser(sender, args[0], this, false);
        if (user == null)
            return null;

        Player target = user.getPlayer(true);


        if (target == null) {
            LC.info_NoPlayer.sendMessage(sender);
            return null;
        }

        // Names are compared ignoring case, so a sender cannot open their own inventory this way.
        if (target.getName().equalsIgnoreCase(player.getName())) {
            CMILC.info_Same.sendMessage(sender);
            return null;
        }
        // && binds tighter than ||, so this reads as (blacklisted and sender not op) or (offline
        // editing disabled and target offline); blacklist entries are matched against the
        // lowercased name.
        if (Config.InvBlackList.contains(target.getName().toLowerCase()) && !player.isOp() || plugin.getConfigManager().isInvDisableOffline() && !target.isOnline()) {
            Snd snd = new Snd();
            snd.setTarget(target);
            LC.info_cantDoForPlayer.sendMessage(sender, snd);
            return null;
        }

        // The feedback placeholders are filled from the sender and the user.
        Snd snd = new Snd().setSender(sender).setTarget(user);
        plugin.getRegChestManager().openInventory(player, target);
        CMILC.info(this, sender, "feedback", snd);
        return true;
    }
}
