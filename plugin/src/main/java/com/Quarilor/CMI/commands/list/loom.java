/*
 * Opens a loom interface for the sender or a named player, but only on Paper servers at version
 * 1.14_R1 or newer. The arguments are scanned for a silent flag and a player name, and the target
 * is resolved through the plugin. Feedback goes to both sides unless silent, and the loom is then
 * opened through the reflection manager.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class loom implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("feedback", "{gcp}You have opened loom for {gcs}[playerDisplayName]{gcp}.");
        c.get("targetfeedback", "{gcs}[senderDisplayName]{gcp} opened loom for you.");
    }

    @Override
    @CAnnotation(
        info = "Open loom",
        args = "(playerName)",
        tab = {"playername", "%%-s"},
        regVar = { 0, 1, 2 },
        consoleVar = { 1, 2 },
        others = true
    )
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        // This check runs before any argument parsing, so unsupported servers never resolve a
        // target.
        if (!Version.isPaper() || Version.isCurrentLower(Version.v1_14_R1)) {
            LC.info_versionNotSupported.sendMessage(sender);
            return null;
        }

        String playerName = null;
        boolean silent = false;
        // "-s" means silent only if the sender has the silent permission; otherwise it falls
        // through and is taken as the player name. Each other argument overwrites playerName, so
        // the last one wins: "Alex Bob" targets Bob.
        for (String var : args) {
            if (var.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
                silent = true;
                continue;
            }

            playerName = var;
        }

        // playerName is still null when no usable argument was given; how that case is handled is
        // left to getTarget.
        Player target = plugin.getTarget(sender, playerName, this);

        if (target == null) {
            return null;
        }

        if (!target.isOnline()) {
            LC.info_NotOnline.sendMessage(sender);
            return null;
        }

        Snd send = new Snd().setSender(sender).setTarget(target);

        if (!silent) {
            CMILC.info(this, sender, "feedback", send);
            // The names are compared case-insensitively, so a player who opens their own loom gets
            // only the sender message.
            if (!target.getName().equalsIgnoreCase(sender.getName())) {
                CMILC.info(this, target, "targetfeedback", send);
            }
        }

        plugin.getReflectionManager().openLoom(target);

        return true;
    }

}
