/*
 * Temporarily bans a player for a number of seconds, or extends or shortens an existing ban when
 * the time carries a + or - sign. perform parses the arguments and resolves the user, falling back
 * to an asynchronous offline lookup. privateTempBan then applies the self-ban, bypass and
 * maximum-time checks before writing the ban, firing CMIPlayerBanEvent and sending the messages.
 * Refusals for self-ban and bypass take their text from the ban command's locale section.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionInfo;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.events.CMIPlayerBanEvent;

import java.util.Date;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Time.timeModifier;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class tempban implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("message", "{gcw}Temporarily Banned!");
        c.get("messageToAll", "{gcs}[playerDisplayName] {gcp}got tempbanned by {gcs}[senderDisplayName] {gcp}for: {gcs}[time] {gcp}reason: {gcs}[reason]");
        c.get("banedSilent", "{gcn}[{gcu}Silent{gcn}]{gcs}[playerDisplayName] {gcp}got tempbanned by {gcs}[senderDisplayName] {gcp}for: {gcs}[time] {gcp}reason: {gcs}[reason]");
        c.get("time", "{gcp}You will be unbanned after {gcs}[time]");
        c.get("badTime", "{gcw}Time is defined incorrectly");
        c.get("badTimeRanges", "{gcw}You can't ban for longer than [time] {gcs}([seconds])");
    }

    @Override
    @CAnnotation(info = "TempBan player", others = false, priority = 48, args = "[playerName] [timeValue] (reason) (-s)", tab = {
            "playername"}, explanation = {"Ban max range depends on cmi.command.tempban.max.[amount]",
            "cmi.command.tempban.max.unlimited - allows to ban for as much as you want",
            "In case player doesn't have any, 60 sec will be max value", "Example: ", "/cmi tempban quarilor 5m For swearing"}, regVar = -100, consoleVar = -100)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        String name = null;
        String reason = "";
        boolean silent = false;

        Long time = null;
        Boolean plus = null;

        // The first argument is always the name. After it, -s anywhere sets silent, the first
        // token that parses as a plain number or a time range becomes the time, and every other
        // token is appended to the reason with spaces between. For example, quarilor 5m For
        // swearing gives name quarilor, a time from 5m and reason For swearing; a second time-like
        // token lands in the reason.
        for (String one : args) {
            if (name == null)
                name = one;
            else if (one.equalsIgnoreCase("-s"))
                silent = true;
            else {
                if (time == null) {

                    Boolean sign = null;
                    // A leading - marks a reduction and a leading + an extension. The sign is
                    // stripped before parsing, and if parsing then fails, the stripped text goes
                    // into the reason.
                    if (one.startsWith("-")) {
                        one = one.substring(1, one.length());
                        sign = false;
                    }
                    if (one.startsWith("+")) {
                        one = one.substring(1, one.length());
                        sign = true;
                    }

                    try {
                        time = Long.parseLong(one);
                        plus = sign;
                        continue;
                    } catch (Exception e) {
                    }
                    try {
                        time = timeModifier.getTimeRangeFromString(one);
                        plus = sign;
                        continue;
                    } catch (Exception e) {
                    }
                }
                if (!reason.isEmpty())
                    reason += " ";
                reason += one;
            }
        }

        // With no time given, the ban lasts 60 seconds; values below 1, such as 0, are rejected.
        if (time == null)
            time = 60L;
        if (time < 1) {
            CMILC.info(this, sender, "badTime");
            return null;
        }

        CMIUser user = plugin.getPlayerManager().getUser(name);

        if (user != null)
            privateTempBan(sender, user, time, reason, silent, plus);
        else {
            // The lambda needs effectively final copies. The offline lookup completes later, so
            // the ban and its messages happen after perform has already returned true.
            Long timeCopy = time;
            String reasonCopy = reason;
            boolean silentCopy = silent;
            Boolean plusCopy = plus;
            CMIUser.getOfflinePlayer(name).thenAccept((one) -> {
                CMIUser user2 = plugin.getPlayerManager().getUser(one);
                if (user2 == null) {
                    LC.info_NoPlayer.sendMessage(sender);
                    return;
                }
                privateTempBan(sender, user2, timeCopy, reasonCopy, silentCopy, plusCopy);
            });
        }
        return true;
    }

    private void privateTempBan(CommandSender sender, CMIUser user, Long time, String res, boolean silent, Boolean plus) {
        if (user == null || user.getName() == null) {
            LC.info_NoPlayer.sendMessage(sender);
            return;
        }

        if (user.getName().equals(sender.getName())) {
            CMILC.info(ban.class, sender, "noSelfBan");
            return;
        }

        // Bypass holders are protected only from player senders; the console can still ban them.
        if (user.hasPermission(PermissionsManager.CMIPerm.command_tempban_bypass) && sender instanceof Player) {
            CMILC.info(ban.class, sender, "cantBan");
            return;
        }

        // Checking if player could use that time range
        if (sender instanceof Player && !PermissionsManager.CMIPerm.command_tempban_max_unlimited.hasPermission(sender)) {
            // Players without the unlimited permission default to a cap of 60 seconds. When the
            // max permission resolves a minimum, its maximum value replaces the cap, and a minimum
            // of -1 lifts it to Long.MAX_VALUE. Ops skip the limit. For example, a cap of 3600
            // with time 7200 refuses the ban and reports 3600 seconds.
            Long maxUnit = 60L;
            Player p = (Player) sender;
            PermissionInfo permission = CMI.getInstance().getPermissionsManager().getPermissionInfo(p, PermissionsManager.CMIPerm.command_tempban_max_$1);

            if (permission.getMinValue() != null) {
                maxUnit = permission.getMaxValue() != null ? permission.getMaxValue().longValue() : maxUnit;
                if (permission.getMinValue() == -1)
                    maxUnit = Long.MAX_VALUE;
            }

            if (maxUnit < time && !p.isOp()) {
                CMILC.info(tempban.class, sender, "badTimeRanges", "[seconds]", maxUnit, "[time]", CMITimeManager.to24hourShort(maxUnit * 1000, true));
                return;
            }
        }

        // The existing left time is in milliseconds and is converted to seconds. With 600000 ms
        // left, +300 gives 900 and -300 gives 300, while -900 gives -300, which unbans through the
        // unban command and passes -s when silent. With no active ban, + keeps the given time and
        // - gives 0, which returns without any message.
        if (plus != null) {
            Long existingTime = user.getBanEntry().getLeftTime();
            existingTime = existingTime == null ? 0 : existingTime;

            if (plus) {
                time = existingTime > 0 ? (existingTime / 1000) + time : time;
            } else {
                time = existingTime > 0 ? (existingTime / 1000) - time : 0;
            }

            if (time <= 0) {
                if (existingTime > 0) {
                    CMI.getInstance().getCommandManager().performCMICommand(sender, unban.class, user.getName(), silent ? "-s" : "");
                }
                return;
            }
        }

        // The expiry is now plus time seconds. The reason is then read back from the stored ban
        // entry rather than taken from res, so the event and messages carry what was recorded.
        user.setBanned(res, sender, new Date(System.currentTimeMillis() + time * 1000));
        String reason = user.getBanEntry().getReason();
        CMIPlayerBanEvent event = new CMIPlayerBanEvent(sender, user.getUniqueId(), reason, System.currentTimeMillis() + time * 1000);
        Bukkit.getServer().getPluginManager().callEvent(event);

        Snd send = new Snd().setSender(sender).setTarget(user);
        // The shown time is the entry's left time plus 1000 ms. Other players get the broadcast
        // first and then the sender; a silent ban informs only the sender.
        if (!silent) {
            for (Player one : Bukkit.getOnlinePlayers()) {
                if (one.getName().equalsIgnoreCase(sender.getName()))
                    continue;
                CMILC.info(tempban.class, one, "messageToAll", send, "[reason]", reason, "[time]", CMITimeManager.to24hourShort(user.getBanEntry().getLeftTime() + 1000));
            }
            CMILC.info(tempban.class, sender, "messageToAll", send, "[reason]", reason, "[time]", CMITimeManager.to24hourShort(user.getBanEntry().getLeftTime() + 1000));
        } else
            CMILC.info(tempban.class, sender, "banedSilent", send, "[reason]", reason, "[time]", CMITimeManager.to24hourShort(user.getBanEntry().getLeftTime() + 1000));
    }
}
