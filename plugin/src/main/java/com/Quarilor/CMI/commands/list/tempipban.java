/*
 * Temporarily bans an IP address, given directly or taken from a player's last known IP, for a
 * time range parsed from the arguments. A raw address gets a ban record, matching online players
 * are kicked and CMIIpBanEvent fires. A player target gets the IP record plus a player ban, with
 * CMIPlayerBanEvent. Both paths then broadcast or, with -s, tell only the sender, using the ban
 * command's messages for refusals and its default reason when none is given.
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

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Time.timeModifier;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class tempipban implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("message", "{gcw}Temporarily IP Banned!");
        c.get("messageToAll", "{gcs}[playerDisplayName] {gcp}got temp ip banned for {gcs}[time]{gcp}by {gcs}[senderDisplayName]{gcp}: {gcs}[reason]");
        c.get("banedSilent", "{gcp}[{gcu}Silent{gcp}]{gcs}[playerDisplayName] {gcp}got temp ip banned for {gcs}[time]{gcp}: {gcs}[reason]");
    }

    @Override
    @CAnnotation(info = "Temp ban ip", others = false, priority = 48, args = "[ip/playerName] [time] (reason) (-s)", tab = {
            "playername"}, explanation = "cmi.command.banip.bypass - to bypass ban", regVar = -100, consoleVar = -100)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        String name = null;
        String reason = "";

        int silent = 0;

        Long time = null;

        // The first argument is the address or name, -s sets silent, the first token that
        // getTimeRangeFromString accepts becomes the time, and all other tokens form the reason.
        // There is no sign handling and no 60-second default: without a time the command returns
        // false.
        for (String one : args) {
            if (name == null)
                name = one;
            else if (one.equalsIgnoreCase("-s"))
                silent = 1;
            else {
                if (time == null) {
                    try {
                        // A token the parser accepts is consumed even when the result is null,
                        // rather than being added to the reason.
                        Long l = timeModifier.getTimeRangeFromString(one);
                        if (l != null)
                            time = l;
                        continue;
                    } catch (Exception e) {
                    }
                }
                if (!reason.isEmpty())
                    reason += " ";
                reason += one;
            }
        }

        if (time == null)
            return false;

        Map<String, Integer> ips = new HashMap<>();

        CMIUser user = null;
        String ip = "";
        // A name the IP manager accepts is used as the address itself. Otherwise it is resolved as
        // a player, and that player's last IP is banned. ip stays empty on this path, so the [ip]
        // placeholder is empty in player-target messages.
        if (args.length >= 1 && plugin.getIpManager().ipIsOk(name)) {
            ips.put(name, 0);
            ip = name;
        } else {

            String name2 = null;
            if (args.length >= 1)
                name2 = name;

            user = plugin.getUser(sender, name2, this, false);
            // A null user ends the command with true, without any message from this method.
            if (user == null)
                return true;
            ips.put(user.getLastIp(), 1);
        }

        if (ips.isEmpty()) {
            LC.info_NoPlayer.sendMessage(sender);
            return null;
        }
        // Prevent target to ban themselves
        if (user != null && user.getName().equals(sender.getName())) {
            CMILC.info("ban", sender, "noSelfBan");
            return null;
        }

        // Prevent target to be banned when they have permission.
        if (user != null && user.hasPermission(PermissionsManager.CMIPerm.command_banip_bypass) && sender instanceof Player) {
            CMILC.info("ban", sender, "cantBan");
            return null;
        }

        if (reason.isEmpty())
            reason = CMILC.getIM(ban.class.getSimpleName(), "defaultReason");

        for (Map.Entry<String, Integer> one : ips.entrySet()) {
            // A player with no recorded last IP gives a null key, which is skipped, so no record
            // is written for it.
            if (one.getKey() == null)
                continue;
            CMIBanRecords.addBanByIP(one.getKey(), reason, new Date(System.currentTimeMillis() + time * 1000), sender.getName());
        }

        Snd send = new Snd().setSender(sender).setTarget(user);

        if (user == null)
            send.setTargetName(ip);

        // Only the raw-address path scans online players. Those whose address equals the banned
        // one and who lack the bypass permission are kicked with the message built from the
        // server's IP ban entry. When that message is empty, the reason is used instead, with the
        // two-character sequence \n turned into line breaks.
        if (user == null) {
            for (Player one : Bukkit.getOnlinePlayers()) {
                String address = one.getAddress().getAddress().getHostAddress();
                if (address.equalsIgnoreCase(ip) && !PermissionsManager.CMIPerm.command_banip_bypass.hasPermission(one)) {
                    BanEntry entry = Bukkit.getBanList(BanList.Type.IP).getBanEntry(address);
                    String message = CMIBanEntry.getIpBanMessage(entry);
                    if (!message.isEmpty())
                        one.kickPlayer(message);
                    else
                        one.kickPlayer(reason.replace("\\n", "\n"));
                }
            }
            CMIIpBanEvent event = new CMIIpBanEvent(sender, ip, reason, System.currentTimeMillis() + time * 1000);
            Bukkit.getServer().getPluginManager().callEvent(event);
        } else {
            user.setBanned(reason, sender, new Date(System.currentTimeMillis() + time * 1000));
            CMIPlayerBanEvent event = new CMIPlayerBanEvent(sender, user.getUniqueId(), reason, System.currentTimeMillis() + time * 1000);
            Bukkit.getServer().getPluginManager().callEvent(event);
        }

        // The shown duration is the requested time in seconds times 1000 ms, not the stored
        // entry's remaining time. Other players get the broadcast first and then the sender;
        // silent mode informs only the sender.
        if (silent == 0) {
            for (Player one : Bukkit.getOnlinePlayers()) {
                if (one.getName().equalsIgnoreCase(sender.getName()))
                    continue;
                CMILC.info(this, one, "messageToAll", send, "[reason]", reason, "[ip]", ip, "[time]", CMITimeManager.to24hourShort(time * 1000));
            }
            CMILC.info(this, sender, "messageToAll", send, "[reason]", reason, "[ip]", ip, "[time]", CMITimeManager.to24hourShort(time * 1000));
        } else
            CMILC.info(this, sender, "banedSilent", send, "[reason]", reason, "[ip]", ip, "[time]", CMITimeManager.to24hourShort(time * 1000));

        return true;
    }
}
