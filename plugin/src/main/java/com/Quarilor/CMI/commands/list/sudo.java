/*
 * Makes an online player run a command or send a chat line for the sender. The target must be
 * online and, for player senders, visible; targets holding the bypass permission are refused. Text
 * starting with c: is sent as chat with its color codes flattened. Anything else first goes
 * through a command preprocess event, and runs as the target only if no listener cancels it.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class sudo implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
        c.get("performed", "&ePerformed '&6[command]&e' command as &6[playerDisplayName] &eplayer");
    }

    @Override
    @CAnnotation(priority = 70, info = "&eForce another player to perform command", args = "[playerName] (command/c:[text])", tab = {"playername",
        "c:" },

	explanation = "cmi.command.sudo.bypass - protects player from being 'trolled'",

	regVar = {-100, -1 }, consoleVar = {-100, -1 }, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        // A target the sending player cannot see gets the same reply as an offline one.
        Player target = CMIUser.getOnlinePlayer(args[0]);
	if (target == null
	    || sender instanceof Player && !((Player) sender).canSee(target)) {
            LC.info_NotOnline.sendMessage(sender);
            return null;
        }

        String command = "";

        // The remaining arguments are joined with spaces. With none, command stays empty and
        // becomes just "/" below.
        if (args.length > 1) {
            for (int i = 1; i < args.length; i++) {
                if (!command.isEmpty())
                    command += " ";
                command += args[i];
            }
        }

        if (PermissionsManager.CMIPerm.command_sudo_bypass.hasPermission(target)) {
	    Snd send = new Snd().setSender(sender)
		.setTarget(target);

	    LC.info_cantDoForPlayer.sendMessage(sender, send);
            return null;
        }

	if (command.startsWith("c:")) {
	    target.chat(CMIChatColor.flaten(command.substring(2, command.length())));
        } else {
            // The event receives a slash-prefixed message, so "spawn" becomes "/spawn".
            if (!command.startsWith("/"))
                command = "/" + command;
            PlayerCommandPreprocessEvent playerCommandPreprocessEvent = new PlayerCommandPreprocessEvent(target, command);
            Bukkit.getServer().getPluginManager().callEvent(playerCommandPreprocessEvent);
            if (!playerCommandPreprocessEvent.isCancelled()) {
		Snd send = new Snd().setSender(sender)
		    .setTarget(target);

                // Feedback is sent before the event's message is read back, so it shows the
                // command as entered.
                CMILC.info(this, sender, "performed", "[command]", command, send);
                // Listeners may rewrite the message, and the leading slash is stripped before
                // performCommand receives it.
                command = playerCommandPreprocessEvent.getMessage();

                if (command.startsWith("/"))
                    command = command.substring(1, command.length());

                target.performCommand(command);
            }
        }

        return true;
    }
}
