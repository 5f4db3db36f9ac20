/*
 * Opens a crafting table for the sender or a named player, and sends feedback to the sender and,
 * when it is someone else, to the target. The -s flag suppresses both messages, but only for
 * senders with the silent permission.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class workbench implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
        cfg.get("feedback", "{gcp}You have opened workbench for {gcs}[playerDisplayName]{gcp}.");
        cfg.get("targetfeedback", "{gcs}[senderDisplayName]{gcp} opened workbench for you.");
    }

    @Override
    @CAnnotation(info = "Open workbench", args = "(playerName) (-s)", regVar = {0, 1, 2}, consoleVar = {1, 2}, tab = {"playername", "-s%%"}, explanation = {}, customAlias = {
        "wb", "craft"}, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        String pname = null;

        boolean silent = false;

        // Every argument other than -s overwrites pname, so the last such argument names the
        // target.
        for (String one : args) {
            switch (one.toLowerCase()) {
                case "-s":
                    if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
                        silent = true;
                    }
                    break;
                default:
                    pname = one;
                    break;
            }
        }

        Player target = plugin.getTarget(sender, pname, this);
        if (target == null) {
            return null;
        }
        // The Snd carries both sender and target for the display-name placeholders in the two
        // messages.
        Snd tSnd = new Snd().setSender(sender).setTarget(target);
        if (!silent) {
            CMILC.info(this, sender, "feedback", tSnd);
        }

        // The target gets its own message only when it is not the sender, compared by name
        // ignoring case.
        if (!target.getName().equalsIgnoreCase(sender.getName()) && !silent) {
            CMILC.info(this, target, "targetfeedback", tSnd);
        }

        // Bukkit opens the workbench at the player's location when the location is null, and
        // forcing it opens the workbench even without a crafting table block there. The feedback
        // messages are sent before it opens.
        target.openWorkbench(null, true);

        return true;
    }
}
