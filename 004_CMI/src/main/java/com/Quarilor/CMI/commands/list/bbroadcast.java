/*
 * Handles a network-wide broadcast command. Muted players are refused first. The arguments are
 * then split into "-s:" server targets and message words, colour codes are translated when
 * permitted, and a leading "!" is noted. Finally the cleaned text is sent through the BungeeCord
 * manager to each target server that has players online.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.BungeeCord.BungeeCordServer;
import com.Quarilor.CMI.Modules.CustomText.CTextManager;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class bbroadcast implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("format", "&e[&4Broadcast&e] &2[message]");
    }

    @Override
    @CAnnotation(priority = 48, info = "&eSends special message to all players on all servers", args = "(!) [message] (-s:[serverName,serverName])",
            explanation = {
                "If message starts with ! then clean message will be shown",
                "Servers can be defined to broadcast messages only in those servers"
            },
            regVar = -100, consoleVar = -100, ignoreHelpPage = true, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        String msg = "";

        List<BungeeCordServer> servers = new ArrayList<>();

        if (sender instanceof Player) {
            CMIUser user = CMIUser.getUser((Player) sender);
            // A muted player is stopped only when MuteNoPm is enabled and the sender lacks the
            // mute bypass permission; the notice shows the remaining mute time, plus the reason
            // when one is set.
            if (user.isMuted() && Config.MuteNoPm && !PermissionsManager.CMIPerm.command_mute_bypass.hasPermission(sender)) {
                CMILC.info("mute", sender, "muted", "[time]", CMITimeManager.to24hourShort(user.getMutedUntil() - System.currentTimeMillis()) + (user.getMutedReason() == null ? ""
                        : CMILC.getIM("mute", "reason", "[reason]", user.getMutedReason())));
                return null;
            }
        }

        // Any argument starting with "-s:" is a server list and never joins the message, while
        // other words are joined with single spaces; for example "hi", "-s:lobby,survival", "all"
        // gives msg "hi all" and two server lookups.
        for (String one : args) {
            if (one.startsWith("-s:")) {
                one = one.substring("-s:".length());

                List<String> serverList = new ArrayList<>();
                if (one.contains(",")) {
                    serverList.addAll(Arrays.asList(one.split(",")));
                } else {
                    serverList.add(one);
                }

                for (String s : serverList) {
                    // Unknown server names return null and are skipped without any message to the
                    // sender.
                    BungeeCordServer ss = plugin.getBungeeCordManager().getServer(s);
                    if (ss != null) {
                        servers.add(ss);
                    }
                }
            } else {
                if (!msg.isEmpty())
                    msg += " ";
                msg += one;
            }
        }

        // Colours are translated before the "!" check, so the "!" must still be the first
        // character after translation.
        if (PermissionsManager.CMIPerm.command_broadcast_colors.hasPermission(sender))
            msg = CMIChatColor.translate(msg);

        // A leading "!" is stripped here and re-added before sending to request the clean format
        boolean clean = false;
        if (msg.startsWith("!")) {
            msg = msg.substring(1, msg.length());
            clean = true;
        }

        // When no "-s:" server resolved, either because none was given or all were unknown, every
        // known server is targeted.
        if (servers.isEmpty()) {
            servers.addAll(plugin.getBungeeCordManager().getServers().values());
        }

        // The message is cleaned once and the same text is reused for every server.
        String cleanMsg = CTextManager.clean(msg);
        for (BungeeCordServer ss : servers) {
            // Servers reporting zero or fewer players are skipped.
            if (ss.getCurrentPlayers() <= 0)
                continue;
            plugin.getBungeeCordManager().sendBroadcastMessage(sender.getName(), ss, (clean ? "!" : "") + cleanMsg);
        }

        return true;
    }

}
