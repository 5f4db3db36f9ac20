/*
 * Moves a player, the sender by default, to a BungeeCord server. perform parses a server name, an
 * optional player name and a -f flag in any order, then resolves the server. It checks that the
 * player is reachable and visible, connects them either directly or by name through the proxy, and
 * records a back location for that server.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.BungeeCord.BungeeCordServer;
import com.Quarilor.CMI.Modules.BungeeCord.BungeePlayer;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class server implements Cmd {

    @Override
    public void getExtra(ConfigReader c) { }

    @Override
    @CAnnotation(priority = 48, info = "Connect to bungeecord server", args = "[serverName] (playerName) (-f)", multiTab = "[bungeeserver] [playername] -f", explanation = {}, regVar = { 1, 2, 3 }, consoleVar = { 2, 3 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        if (!plugin.getBungeeCordManager().isBungeeCord()) {
            LC.info_bungee_not.sendMessage(sender);
            return null;
        }

        String targetPlayer = null;
        String targetServerString = null;
        boolean force = false;

        // -f can appear anywhere; the first other word is the server, and any later word is the
        // player, with the last one winning.
        for (String s : args) {
            if (s.equalsIgnoreCase("-f")) {
                force = true;
            } else if (targetServerString == null) {
                targetServerString = s;
            } else {
                targetPlayer = s;
            }
        }

        BungeeCordServer targetServer = plugin.getBungeeCordManager().getServer(targetServerString);

        // With -f, an unknown server name is used exactly as typed instead of being rejected.
        String servername = targetServer == null ? targetServerString : targetServer.getName();
        if (targetServer == null && !force) {
            LC.info_bungee_noserver.sendMessage(sender);
            return null;
        }

        CMIUser user = plugin.getUser(sender, targetPlayer, this);
        if (user == null)
            return null;

        String name = user.getName();
        
        BungeePlayer bp = plugin.getBungeeCordManager().getBungeePlayer(name);
        
        // Targeting someone else fails when they are neither known to the proxy nor online here,
        // or when the proxy reports them vanished and the sender lacks the see-vanished
        // permission.
        if (!sender.getName().equalsIgnoreCase(name) && ((name != null && bp == null && !user.isOnline()) || (bp != null && bp.getVanished() && !PermissionsManager.CMIPerm.seevanished.hasPermission(sender)))) {
            LC.info_NotOnline.sendMessage(sender);
            return null;
        }

        // Players on this server are connected directly; others are moved by name through
        // connectOther.
        if (user.isOnline()) {
            Player player = user.getPlayer(false);
            plugin.getBungeeCordManager().connectToServer(player, servername);
        } else {
            plugin.getBungeeCordManager().connectOther(name, servername);
        }

        // Recorded on every successful call, keyed by the server name and the user's id, with the
        // user's current location.
        plugin.getBungeeCordManager().recordBackLocation(servername, user.getUniqueId(), user.getLocation());

        return true;
    }

}
