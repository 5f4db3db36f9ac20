/*
 * Switches a player's god mode through the plugin's NMS layer, either to an explicit true/false
 * (on/off) or as a toggle of the current state. Turning it off is refused unless the target is in
 * survival or adventure. After a change it saves the player, resets the user's tgod value and
 * messages the sender and target unless -s silences them.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class god implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("feedback", "{gcp}You have set god to {gcs}[boolean]{gcp} for {gcs}[playerDisplayName]{gcp}.");
	c.get("targetfeedback", "{gcp}Your god mode was set to {gcs}[boolean]{gcp} by {gcs}[senderDisplayName]{gcp}.");
    }

    @Override
    @CAnnotation(info = "Set players god mode to true or false", args = "[playerName] (true/false) (-s)",
	tab = { "playername", "true%%false" },
	regVar = { 0, 1, 2, 3 }, consoleVar = { 2, 3 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        int silent = 0;
        Boolean godMode = null;
        String targetName = null;
        // The last on/off word wins, and any other word that isn't a permitted -s becomes the
        // target name, again with the last one kept.
        for (String arg : args) {
            if (arg.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
                silent = 1;
            else if (arg.equalsIgnoreCase("true") || arg.equalsIgnoreCase("on"))
                godMode = true;
            else if (arg.equalsIgnoreCase("false") || arg.equalsIgnoreCase("off"))
                godMode = false;
            else
                targetName = arg;
        }

        Player target = plugin.getTarget(sender, targetName, this);
        if (target == null)
	    return null;

        // With no explicit value, the current NMS god state is inverted.
        if (godMode == null)
            godMode = !plugin.getNMS().getGodMode(target);

        // Only switching off is restricted: god can be turned on in any mode but off only in
        // adventure or survival, so a creative player's god mode can't be cleared here.
        if (!godMode && target.getGameMode() != GameMode.ADVENTURE && target.getGameMode() != GameMode.SURVIVAL) {
            LC.info_cantDoInGamemode.sendMessage(sender);
	    return null;
        }

        plugin.getNMS().changeGodMode(target, godMode);

        plugin.save(target);

        CMIUser user = plugin.getPlayerManager().getUser(target);
        // The tgod reset is skipped when no user record is found, but the mode change has already
        // been applied and saved by then.
        if (user != null)
            user.setTgod(0L);

        Snd snd = new Snd().setSender(sender).setTarget(target);

        if (silent == 0)
            CMILC.info(this, sender, "feedback", snd, "[boolean]", godMode);

        if (!target.getName().equalsIgnoreCase(sender.getName())) {
            if (silent == 0)
                CMILC.info(this, target, "targetfeedback", snd, "[boolean]", godMode);
        }
	return true;
    }

}
