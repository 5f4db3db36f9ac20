/*
 * Refreshes display names and the tab list, either for every online player or for one named online
 * player, then confirms to the sender unless silenced. Arguments are scanned once: -s sets silent
 * only with the silent permission, and any other argument becomes the target name, the last one
 * winning.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class tablistupdate implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("updated", "{gcp}Tablist updated");
    }

    @Override
    @CAnnotation(info = "Force tablist update for all or specific player", others = false, priority = 48, args = "(playerName) (-s)", tab = {
            "playerName", "-s"}, regVar = {0, 1, 2}, consoleVar = {0, 1, 2})
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        String name = null;

        int silent = 0;

        for (String one : args) {
            if (one.equalsIgnoreCase("-s")) {
                if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
                    silent = 1;
            } else
                name = one;
        }

        // With no name, each online player's display name is updated first, so the single full tab
        // list update that follows shows current names.
        if (name == null) {
            for (Player one : Bukkit.getOnlinePlayers()) {
                CMIUser user = CMIUser.getUser(one);
                user.updateDisplayName();
            }
            plugin.getTabListManager().updateTabList();
        } else {
            // Only online players are looked up; an offline or unknown name sends the no-player
            // message and returns before anything changes.
            Player one = CMIUser.getOnlinePlayer(name);
            if (one == null) {
                LC.info_NoPlayer.sendMessage(sender);
                return null;
            }
            CMIUser user = CMIUser.getUser(one);
            user.updateDisplayName();
            plugin.getTabListManager().updateTabList(one);
        }

        if (silent == 0)
            CMILC.info(this, sender, "updated");
        return true;
    }
}
