/*
 * Sends a title, and optionally a subtitle, to one named online player or to everyone online.
 * Words after the target are joined with spaces, except -in:, -out: and -keep: options with valid
 * integers, which set the fade-in, fade-out and stay ticks. The text is colored when the sender
 * has the permission and run through placeholders. It is then split at a line break into title and
 * subtitle. Each part is wrapped in the message template and personalized for each recipient.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Arrays;
import java.util.List;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.TitleMessages.CMITitleMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class titlemsg implements Cmd {
    @Override
    public void getExtra(ConfigReader c) {
        c.get("message", "&f[message]");
    }

    @Override
    @CAnnotation(priority = 48, info = "&eSends title message to player", args = "[playerName/all] [title \n subtitle] (-in:[ticks]) (-out:[ticks]) (-keep:[ticks])",

	tab = "playername",

	explanation = {}, regVar = {-100, -1 }, consoleVar = {-100, -1 }, ignoreHelpPage = true,

	others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        String target = args[0];

        Player player = null;

        // Default timing is no fade-in, 100 ticks on screen and a 20-tick fade-out.
        int fadeIn = 0;
        int stay = 100;

        int fadeOut = 20;

        // "all" leaves player null, which selects the broadcast branch below.
        if (!target.equalsIgnoreCase("all")) {
	    player = CMIUser.getOnlinePlayer(target, true);
            if (player == null) {
                LC.info_NoPlayer.sendMessage(sender);
                return true;
            }
        }

        List<String> list = Arrays.asList(Arrays.copyOfRange(args, 1, args.length));

        String message = "";

        for (String line : list) {
            // If an option's number fails to parse, it is not consumed and the word joins the
            // message text; "-in:x" ends up in the title.
            if (line.startsWith("-in:")) {
                try {
                    fadeIn = Integer.parseInt(line.substring("-in:".length()));
                    continue;
                } catch (Exception e) {
                }
            }
            if (line.startsWith("-out:")) {
                try {
                    fadeOut = Integer.parseInt(line.substring("-out:".length()));
                    continue;
                } catch (Exception e) {
                }
            }
            if (line.startsWith("-keep:")) {
                try {
                    stay = Integer.parseInt(line.substring("-keep:".length()));
                    continue;
                } catch (Exception e) {
                }
            }
            if (!message.isEmpty())
                message += " ";
            message += line;
        }

        if (PermissionsManager.CMIPerm.title_colors.hasPermission(sender)) {
            message = CMIChatColor.translate(message);
        }

        // Both a typed backslash-n and a real newline become one marker, so the splitting below
        // handles a single token.
        String msg = plugin.getPlaceholderAPIManager().updatePlaceHolders(player, message).replace("\\n", "%subtitle%").replace("\n",
	    "%subtitle%");

        String sub = null;

        // A trailing marker is dropped, so "Hi\n" gives title "Hi" and no subtitle.
        if (msg.endsWith("%subtitle%"))
            msg = msg.substring(0, msg.length() - "%subtitle%".length());

        if (msg.startsWith("%subtitle%"))
            sub = msg.substring("%subtitle%".length(), msg.length());

        // "A\nB" gives title A and subtitle B, while "\nB" gives an empty title and subtitle B.
        // Only the first two segments are used, so "C" in "A\nB\nC" is dropped.
        if (msg.contains("%subtitle%") && msg.split("%subtitle%").length > 1) {
            sub = msg.split("%subtitle%")[1];
            msg = msg.split("%subtitle%")[0];
        }

        // Both the [messsage] and [message] placeholders in the template are filled with the same
        // text.
        if (msg != null)
            msg = CMILC.getIM(this, "message", "[messsage]", msg, "[message]", msg);

        if (sub != null)
            sub = CMILC.getIM(this, "message", "[messsage]", sub, "[message]", sub);

        // Each recipient gets its own Snd, so sender and target placeholders resolve against that
        // player.
        if (player == null) {
            for (Player one : Bukkit.getOnlinePlayers()) {
                Snd send = new Snd().setSender(sender)
		    .setTarget(one);

                CMITitleMessage.send(one, plugin.getLM().updateSnd(send, msg), plugin.getLM()
		    .updateSnd(send, sub), fadeIn, stay, fadeOut);
            }
        } else {
            Snd send = new Snd().setSender(sender)
		.setTarget(player);

            CMITitleMessage.send(player, plugin.getLM()
		.updateSnd(send, msg), plugin.getLM()
		.updateSnd(send, sub), fadeIn, stay, fadeOut);
        }

        return true;
    }
}
