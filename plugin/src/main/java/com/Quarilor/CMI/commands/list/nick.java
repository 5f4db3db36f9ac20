/*
 * Sets or clears a player's nickname after a chain of checks, any of which can stop the command
 * with a message. The first non-flag word is the new nickname and the second is the target; "off"
 * clears the nickname. Colors are filtered by the sender's rights, then the color-free form is
 * checked against the allowed-change rule, the blacklist and name pattern, real names, length
 * limits and other users' nicknames. A cancellable event may veto or rewrite the nickname before
 * it is stored and the display name and tab list are refreshed.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIColorTypes;
import com.Quarilor.CMI.Containers.CMITextCleaner;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.events.CMIPlayerNickNameChangeEvent;

import java.util.UUID;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class nick implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
        cfg.get("changed", "{gcp}NickName changed to &r[newNickName] {gcp}from &r[oldNickName]");
        cfg.get("changedTarget", "{gcp}Your nickName changed to &r[newNickName] {gcp}by &r[senderDisplayName]");
        cfg.get("reset", "{gcp}Nick name set to default one");
        cfg.get("sameNick", "{gcw}You don't have permission to change into different nick. You can change only colors");
        cfg.get("blockedNick", "{gcw}You can't use this nick name");
        cfg.get("blockedNickLength", "{gcp}Nick name is to long. Max {gcs}[amount] {gcp}symbols");
        cfg.get("blockedNickLengthMin", "{gcp}Nick name is to short. Min {gcs}[amount] {gcp}symbols");
        cfg.get("inUse", "{gcw}Nick name is already being used by another player");
    }

    @CAnnotation(
            priority = 48,
            info = "Changes player name",
            args = "[newNickName/off] (playerName) (-s)",
            tab = {"fullNickName%%off", "playerName", "-s"},
            explanation = {
                "To change into different nick name: cmi.command.nick.different",
                "To bypass length protection use cmi.command.nick.bypass.length"
            },
            regVar = {1, 2, 3},
            consoleVar = {2, 3},
            others = true
    )
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        CMIUser user;

        String newNickName = null;
        String targetName = null;

        int s = 0;
        // -s is consumed even without the silent permission, so it never becomes the nickname or
        // target; words after the second are ignored.
        for (String one : args) {
            if (one.equalsIgnoreCase("-s")) {
                if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
                    s = 1;
                }
                continue;
            }

            if (newNickName == null) {
                newNickName = one;
            } else if (targetName == null) {
                targetName = one;
            }
        }

        user = plugin.getUser(sender, targetName, this);

        if (user == null || newNickName == null) {
            return null;
        }

        if (newNickName.equalsIgnoreCase("off")) {
            user.setNickName(null, true);

            user.updateDisplayName(true);
            if (s == 0)
                CMILC.info(this, sender, "reset");

            if (plugin.getTabListManager().isUpdatesOnNickChange())
                plugin.getTabListManager().updateTabList(3);

            return true;
        }

        // Color codes the sender may not use are removed only when colored nicknames are enabled;
        // the stripped copy below drives every check.
        if (plugin.getChatManager().isColorsNickName()) {
            newNickName = CMITextCleaner.cleanFromColorCodes(sender, newNickName, CMIColorTypes.nickname, true);
        }

        String cleanNickName = CMIChatColor.stripColor(newNickName);

        // Without the different-nick permission only colors may change: e.g. a player named Steve
        // may set "&cSteve" but not "Alex", matched ignoring case against the current nickname or
        // real name.
        if (!cleanNickName.equalsIgnoreCase(user.getNickName()) &&
            !cleanNickName.equalsIgnoreCase(user.getName()) &&
            !PermissionsManager.CMIPerm.command_nick_different.hasPermission(sender)) {
            CMILC.info(this, sender, "sameNick");
            return null;
        }

        // The blacklist and the valid-name pattern both test the lowercase clean name, and both
        // are skipped by the same blacklist bypass permission.
        if ((plugin.getNickNameManager().getNickNameBlackList().contains(cleanNickName.toLowerCase())
             && !PermissionsManager.CMIPerm.command_nick_bypassblacklist.hasPermission(sender))
            ||
            !plugin.getUtilManager().validName(plugin.getNickNameManager().getValidNickNameRegex(), cleanNickName.toLowerCase())
            && !PermissionsManager.CMIPerm.command_nick_bypassblacklist.hasPermission(sender)) {
            CMILC.info(this, sender, "blockedNick");
            return null;
        }

        CMIUser tu = plugin.getPlayerManager().getByName(cleanNickName);

        // Refused when the clean name is another known player's real name, unless real-name
        // prevention is off or the sender has the real-name bypass; the target's own name is
        // allowed.
        if (plugin.getNickNameManager().getPreventRealNames()
            && !PermissionsManager.CMIPerm.command_nick_bypassrealname.hasPermission(sender)
            && tu != null && !tu.getUniqueId().equals(user.getUniqueId())) {
            CMILC.info(this, sender, "inUse");
            return null;
        }

        if (plugin.getNickNameManager().getNickNameLengthMax() < cleanNickName.length() &&
            !PermissionsManager.CMIPerm.command_nick_bypass_length.hasPermission(sender)) {
            CMILC.info(this, sender, "blockedNickLength", "[amount]", plugin.getNickNameManager().getNickNameLengthMax());
            return null;
        }

        // An empty clean name, such as one made only of color codes, is refused even with the
        // length bypass, because the bypass only guards the minimum-length test.
        if (cleanNickName.isEmpty() || plugin.getNickNameManager().getNickNameLengthMin() > cleanNickName.length() &&
                                       !PermissionsManager.CMIPerm.command_nick_bypass_length.hasPermission(sender)) {
            CMILC.info(this, sender, "blockedNickLengthMin", "[amount]", plugin.getNickNameManager().getNickNameLengthMin());
            return null;
        }

        // This checks whether another user already has the name as a nickname, separately from the
        // real-name test above.
        UUID whoUses = plugin.getNickNameManager().whoUsesName(cleanNickName);

        if (whoUses != null && !whoUses.equals(user.getUniqueId()) &&
            !PermissionsManager.CMIPerm.command_nick_bypassinuse.hasPermission(sender)) {
            CMILC.info(this, sender, "inUse");
            return null;
        }

        CMIPlayerNickNameChangeEvent event = new CMIPlayerNickNameChangeEvent(user, newNickName);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        // Listeners may replace the nickname, and the value they leave is what gets stored and
        // reported.
        newNickName = event.getNickName();

        // Read before the change so the message can show the previous name.
        String oldNickName = user.getDisplayName(false);
        user.setNickName(CMIChatColor.translate(newNickName), true);

        if (s == 0) {
            CMILC.info(this, sender, "changed", "[newNickName]", CMIChatColor.translate(newNickName), "[oldNickName]", oldNickName);

            // Silent mode mutes both messages; the target is told only when it is not the sender,
            // compared by name ignoring case.
            if (!user.getName().equalsIgnoreCase(sender.getName())) {
                Snd send = new Snd();
                send.setSender(sender);
                send.setTarget(user);
                CMILC.info(this, user, "changedTarget", "[newNickName]", CMIChatColor.translate(newNickName), send);
            }
        }

        user.updateDisplayName(true);
        if (plugin.getTabListManager().isUpdatesOnNickChange())
            plugin.getTabListManager().updateTabList(3);

        return true;
    }
}
