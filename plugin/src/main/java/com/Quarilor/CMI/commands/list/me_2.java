/*
 * Broadcasts an action-style line from the sender to every online player, including the sender.
 * The arguments are joined into the message. A muted player is refused when the
 * mute-blocks-messages option is set and they lack the bypass permission. The message then goes
 * through the color cleaner if the chat manager enables it for this command, and is formatted
 * separately for each recipient.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIColorTypes;
import com.Quarilor.CMI.Containers.CMITextCleaner;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class me_2 implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("format", "{gcp}* [senderDisplayName] {gcs}[message]");
    }

    @Override
    @CAnnotation(info = "Sends special message to all players", args = "[message]", regVar = -100, consoleVar = -100, others = false, ignoreHelpPage = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        String msg = "";
        // Arguments are joined with single spaces. With no arguments the message is empty but the
        // line is still broadcast.
        for (String one : args) {
            if (!msg.isEmpty())
                msg += " ";
            msg += one;
        }

        // Console senders skip the mute check entirely.
        if (sender instanceof Player) {
            CMIUser configUser = plugin.getPlayerManager().getUser((Player) sender);

            if (configUser.isMuted() && Config.MuteNoPm && !PermissionsManager.CMIPerm.command_mute_bypass.hasPermission(sender)) {
                // The mute notice shows the remaining time, plus the reason only when one is
                // stored.
                CMILC.info("mute", sender, "muted", "[time]", CMITimeManager.to24hourShort(configUser.getMutedUntil() - System.currentTimeMillis()) + (configUser
                    .getMutedReason() == null ? "" : CMILC.getIM("mute", "reason", "[reason]", configUser.getMutedReason())));
                return null;
            }
        }

        if (plugin.getChatManager().isColorsMe()) {
            // With the option off, color codes in the message pass through unchanged.
            msg = CMITextCleaner.cleanFromColorCodes(sender, msg, CMIColorTypes.me, false);
        }

        // One Snd object is reused, and each loop pass replaces its target with the current
        // recipient.
        Snd data = new Snd();
        data.setSender(sender);

        // Sender and target placeholders are resolved per recipient, and the message is
        // inserted afterwards.
        String rawFormat = CMILC.getIM(this, "format");

        for (Player player : Bukkit.getOnlinePlayers()) {
            data.setTarget(player);
            String format = plugin.getLM().updateSnd(data, rawFormat).replace("[message]", msg);
            CMILC.sendMessage(player, format);
        }

        return true;
    }

}
