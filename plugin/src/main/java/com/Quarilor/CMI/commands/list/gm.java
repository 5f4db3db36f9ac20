/*
 * Sets a player's game mode from a command whose arguments can come in any order: numbers, short
 * letters or full names pick the mode, -s silences, and any other word names the target. After
 * parsing it requires a mode and resolves the target user. It then checks a per-mode permission
 * and, when targeting someone else, a per-mode others permission. Finally it applies the mode,
 * saves the player and reports to sender and target.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class gm implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	// [gameMode] in these templates receives the localized mode name built further down.
	c.get("feedback", "{gcp}You have set {gcs}[playerDisplayName]{gcp} to gamemode {gcs}[gameMode]{gcp}.");
	c.get("targetfeedback", "{gcp}Your game mode was set to {gcs}[gameMode]{gcp} by {gcs}[senderDisplayName]{gcp}.");
    }

    @Override
    @CAnnotation(info = "Set players game mode", args = "(playerName) [gamemode]",
	multiTab = "![playername],![gamemode] ![gamemode],![playername],-s -s",
	regVar = { 1, 2, 3 }, consoleVar = { 2, 3 },
	customAlias = { "gamemode", "+creative:gmc", "+survival:gms", "+spectator:gmsp", "+adventure:gma" },
	others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        int silent = 0;
        GameMode mode = null;
        String targetName = null;

        for (String arg : args) {
            // Matching ignores case and, if several mode words are given, the last one wins; the
            // numbers map 0 to survival, 1 to creative, 2 to adventure and 3 to spectator.
            switch (arg.toLowerCase()) {
            case "1":
            case "c":
            case "creative":
                mode = GameMode.CREATIVE;
                break;
            case "2":
            case "a":
            case "adventure":
                mode = GameMode.ADVENTURE;
                break;
            case "3":
            case "sp":
            case "spectator":
                mode = GameMode.SPECTATOR;
                break;
            case "0":
            case "s":
            case "survival":
                mode = GameMode.SURVIVAL;
                break;
            default:
                // Every word that is neither a mode nor a permitted -s overwrites targetName, so
                // the last such word is taken as the target.
                if (arg.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
                    silent = 1;
                else
                    targetName = arg;
                break;
            }
        }

        // A mode is mandatory; unlike glow and god, there is no toggle when it is left out.
        if (mode == null) {
            CMILC.info_NoGameMode.sendMessage(sender);
	    return null;
        }

        CMIUser user = plugin.getUser(sender, targetName, this, false);
        if (user == null)
            return null;

        Player player = user.getPlayer();

        // Per-mode permission; for example, creative substitutes "creative" into the command_gm_$1
        // node.
        if (!PermissionsManager.CMIPerm.command_gm_$1.hasPermission(sender, true, new String[] { mode.name().toLowerCase() }))
	    return null;

        // Targeting another player, by name ignoring case, also needs the others permission, built
        // from this class's simple name and the lowercased mode name.
        if (!sender.getName().equalsIgnoreCase(player.getName()) &&
            !PermissionsManager.CMIPerm.command_$1_others_$2.hasPermission(sender, true, new String[] { getClass().getSimpleName(), mode.name().toLowerCase() }))
	    return null;

        plugin.getReflectionManager().setGameMode(player, mode);

        // Switching to creative or spectator resets the user's tfly value to 0.
        if (mode == GameMode.CREATIVE || mode.name().equalsIgnoreCase("SPECTATOR"))
            user.setTfly(0L);

        plugin.save(player);

        Snd snd = new Snd().setSender(sender).setTarget(player);

        if (silent == 0) {
            // The shown mode name comes from the CMILib locale key info.variables.<mode>, for
            // example info.variables.survival.
            CMILC.info(this, sender, "feedback", snd, "[gameMode]", CMILib.getInstance().getLM().getMessage("info.variables." + mode.name().toLowerCase()));
            if (!player.getName().equalsIgnoreCase(sender.getName()))
                CMILC.info(this, player, "targetfeedback", snd, "[gameMode]", CMILib.getInstance().getLM().getMessage("info.variables." + mode.name().toLowerCase()));
        }
	return true;
    }

}
