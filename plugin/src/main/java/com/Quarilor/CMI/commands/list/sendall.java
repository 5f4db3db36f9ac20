/*
 * Sends every online player to a named BungeeCord server, except the sender and players holding
 * the sendall bypass permission. Before that it checks that BungeeCord mode is on and that the
 * server is known.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.BungeeCord.BungeeCordServer;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class sendall implements Cmd {

    @Override
    public void getExtra(ConfigReader c) { }

    @Override
    @CAnnotation(priority = 48, info = "Send all online players to target server", args = "[serverName]", tab = "bungeeserver", explanation = {}, regVar = 1, consoleVar = 1, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        if (!plugin.getBungeeCordManager().isBungeeCord()) {
            LC.info_bungee_not.sendMessage(sender);
            return null;
        }

        String serverName = null;

        // Only the first argument is kept as the server name and extra ones are ignored; with
        // none, serverName stays null and the server lookup decides the outcome.
        for (String s : args) {
            if (serverName == null) {
                serverName = s;
            }
        }

        BungeeCordServer target = plugin.getBungeeCordManager().getServer(serverName);
        if (target == null) {
            LC.info_bungee_noserver.sendMessage(sender);
            return null;
        }

        for (Player one : Bukkit.getOnlinePlayers()) {

            CMIUser user = plugin.getPlayerManager().getUser(one);
            // Players without a loaded user record are skipped, as is the sender.
            if (user == null || user.isSame(sender))
                continue;

            if (PermissionsManager.CMIPerm.command_sendall_bypass.hasPermission(one))
                continue;

            plugin.getBungeeCordManager().connectToServer(one, target.getName());
        }
          
        return true;
    }


}
