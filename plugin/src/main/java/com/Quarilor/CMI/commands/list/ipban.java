/*
 * Bans an IP address, given directly or taken from a player's last known IP, and records the ban
 * under the sender's name. When a raw IP is given, it fires an IP-ban event and kicks matching
 * online players who lack the bypass permission. When a player is given, it marks that user banned
 * and fires a player-ban event instead. It then masks the IP and announces the ban to everyone, or
 * only to the sender when silent.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIBanEntry;
import com.Quarilor.CMI.Containers.CMIBanRecords;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.events.CMIIpBanEvent;
import com.Quarilor.CMI.events.CMIPlayerBanEvent;

import java.util.HashMap;
import java.util.Map;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ipban implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
        config.get("message", "{gcw}You are ip banned from this server!");
        config.get("messageToAll", "{gcs}[playerDisplayName] {gcp}got ip banned by {gcs}[senderDisplayName] {gcp}for: {gcs}[reason]");
        config.get("banedSilent", "{gcn}[{gcu}Silent{gcn}]{gcs}[playerDisplayName] {gcp}got ip banned by {gcs}[senderDisplayName] {gcp}for: {gcs}[reason]");
        config.get("replacer", "*");
    }

    @Override
    @CAnnotation(info = "Ban ip", args = "[ip/playerName] (reason) (-s)", tab = "playername", explanation = "cmi.command.banip.bypass - to bypass ban", regVar = -100, consoleVar = -100)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        String player = null;
        String reason = "";
        boolean silent = false;
        // The first argument is always the target, even if it is "-s"; any later "-s" sets silent
        // mode wherever it appears, and all other words join with single spaces into the reason.
        for (String one : args) {
	    if (player == null) {
		player = one;
		continue;
	    }
            if (one.equalsIgnoreCase("-s")) {
                silent = true;
                continue;
            }
            if (!reason.isEmpty())
                reason += " ";
            reason += one;
        }

        HashMap<String, Integer> ips = new HashMap<>();
        CMIUser user = null;
        String ip = "";
        // A first argument that the IP manager accepts as an address is banned as-is and leaves
        // user null, which later selects the raw-IP branch; anything else, or no argument, is
        // resolved as a player.
        if (args.length >= 1 && plugin.getIpManager().ipIsOk(player)) {
            ips.put(player, 0);
            ip = player;
        } else {
            String playerName = null;
            if (args.length >= 1)
                playerName = player;
            user = plugin.getUser(sender, playerName, this, false);
            if (user == null)
                return null;
            // The value is 1 for a player-derived address and 0 for a raw one; a user with no
            // recorded IP puts a null key here, which the ban loop below skips.
            ips.put(user.getLastIp(), 1);
            if (user.getLastIp() != null)
                ip = user.getLastIp();
        }

        if (ips.isEmpty()) {
            LC.info_NoPlayer.sendMessage(sender);
            return null;
        }

        if (user != null && user.getName().equals(sender.getName())) {
	    CMILC.info("ban", sender, "noSelfBan");
            return null;
        }

        // Only player senders are blocked by the target's bypass permission; the console can still
        // ban such users.
        if (user != null && user.hasPermission(PermissionsManager.CMIPerm.command_banip_bypass) && sender instanceof Player) {
	    CMILC.info("ban", sender, "cantBan");
            return null;
        }

        if (reason.isEmpty())
            reason = CMILC.getIM(ban.class.getSimpleName(), "defaultReason");

        for (Map.Entry<String, Integer> one : ips.entrySet()) {
            if (one.getKey() == null)
                continue;
            CMIBanRecords.addBanByIP(one.getKey(), reason, null, sender.getName());
        }

        if (user == null) {
            CMIIpBanEvent event = new CMIIpBanEvent(sender, ip, reason, null);
            Bukkit.getServer().getPluginManager().callEvent(event);

            for (Player x : Bukkit.getOnlinePlayers()) {
                String ipx = x.getAddress().getAddress().getHostAddress();
                // Online players are matched by the textual host address, ignoring case; a player
                // with the bypass permission stays connected even though the ban is stored.
                if (ipx.equalsIgnoreCase(ip) && !PermissionsManager.CMIPerm.command_banip_bypass.hasPermission(x)) {
                    CMIBanEntry entry = CMIBanRecords.getBanEntryByIP(ipx);
                    String message = CMIBanEntry.getIpBanMessage(entry);
                    if (!message.isEmpty()) {
                        x.kickPlayer(message);
                        continue;
                    }
                    // Without a stored ban message, the reason is used as the kick text, with each
                    // literal backslash-n turned into a real line break.
                    x.kickPlayer(reason.replace("\\n", "\n"));
                }
            }
        } else {
            user.setBanned(reason, sender, null);

            CMIPlayerBanEvent event = new CMIPlayerBanEvent(sender, user.getUniqueId(), reason, null);
            Bukkit.getServer().getPluginManager().callEvent(event);
        }

        Snd i = new Snd().setSender(sender).setTarget(user);

        // Mask the last octets of the ip before showing it
        if (ip != null && ip.contains(".")) {
            StringBuilder ipMask = new StringBuilder();
            int a = 0;
            for (String ipD : ip.split("\\.")) {
                a++;
                if (!ipMask.toString().isEmpty())
                    ipMask.append(".");

                if (a >= 3) {
                    for (int i2 = 0; i2 < ipD.length(); i2++)
                        ipMask.append(CMILC.getIM(this, "replacer"));
                    continue;
                }
                ipMask.append(ipD);
            }
            ip = ipMask.toString();
        }

        // With no resolved user, the masked IP is the target name shown in the announcement.
        if (user == null)
            i.setTargetName(ip);

        if (!silent) {
            // The sender is skipped in the loop and messaged once afterwards, so a sender who is
            // online does not receive the announcement twice.
            for (Player x : Bukkit.getOnlinePlayers()) {
                if (x.getName().equalsIgnoreCase(sender.getName()))
                    continue;
                CMILC.info(this, x, "messageToAll", i, "[reason]", reason, "[ip]", ip);
            }
            CMILC.info(this, sender, "messageToAll", i, "[reason]", reason, "[ip]", ip);
        } else
            CMILC.info(this, sender, "banedSilent", i, "[reason]", reason, "[ip]", ip);

        return true;
    }
}
