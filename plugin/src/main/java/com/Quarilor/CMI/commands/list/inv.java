/*
 * Opens another player's inventory for editing. The first argument names the player whose
 * inventory is shown, and the optional second names the online player who gets the view, resolved
 * through getTarget. Each check that fails sends its own message and returns null. Only when all
 * checks pass is the inventory opened through the reg chest manager and the viewer told.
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
    @CAnnotation(
        info = "Opens players inventory",
        args = "[playerName] (playerName)", multiTab = "![playername] ![playername]",
        explanation = {
            "cmi.command.inv.preventmodify - prevents inventory editing",
            "cmi.invedit - allows to edit inventory",
            "cmi.command.inv.location - shows players location"},
        regVar = {1, 2},
        consoleVar = 2, customAlias = {
            "cinv", "invsee", "oi"}, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        String ToEdit = null;
        String notify = null;
        // Arguments beyond the second are ignored. With no arguments both names stay null and are
        // passed to the lookups as they are.
        for (String one : args) {
            if (ToEdit == null) {
                ToEdit = one;
                continue;
            }
            if (notify == null) {
                notify = one;
                continue;
            }
        }

        CMIUser user = plugin.getUser(sender, ToEdit, this, false);
        if (user == null)
            return null;

        Player sen = plugin.getTarget(sender, notify, this);
        if (sen == null)
            return null;

        Player player = user.getPlayer(true);
        if (player == null) {
            LC.info_NoPlayer.sendMessage(sender);
            return null;
        }

        // The comparison is by name, ignoring case, so a viewer cannot open their own inventory
        // through this command.
        if (player.getName().equalsIgnoreCase(sen.getName())) {
            CMILC.info_Same.sendMessage(sender);
            return null;
        }

        // Blocked when the target's lowercased name is on the blacklist and the viewer is not an
        // operator, or when offline editing is disabled in config and the target is offline.
        if (Config.InvBlackList.contains(player.getName().toLowerCase()) && !sen.isOp()
            || plugin.getConfigManager().isInvDisableOffline() && !player.isOnline()) {
            Snd snd = new Snd();
            snd.setTarget(player);

            LC.info_cantDoForPlayer.sendMessage(sender, snd);
            return null;
        }
        Snd snd = new Snd().setSender(sen).setTarget(user);
        plugin.getRegChestManager().openInventory(sen, player);
        CMILC.info(this, sen, "feedback", snd);
        return true;
    }
}
