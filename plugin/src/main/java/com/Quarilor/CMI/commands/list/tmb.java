/*
 * Broadcasts a title and an optional subtitle, parsed from the command arguments, to every online
 * player. Each part is wrapped in the configurable message template, and placeholders are resolved
 * per recipient.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class tmb implements Cmd {

    @Override
    public void getExtra(ConfigReader cFile) {
        cFile.get("message", "&f[messsage]");
    }

    @Override
    @CAnnotation(priority = 48, info = "&eSends title message to all online players", args = "[title %subtitle% subtitle]", tab = {}, explanation = {}, regVar = -100, consoleVar = -100)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        String title = "";
        // The arguments are rejoined into one string with single spaces between them.
        for (String one : args) {
            if (!title.isEmpty())
                title += " ";
            title += one;
        }

        if (PermissionsManager.CMIPerm.title_colors.hasPermission(sender))
            title = ChatColor.translateAlternateColorCodes('&', title);

        String subtitle = null;
        // Text before the first %subtitle% marker becomes the title and text after it the
        // subtitle, so "Hi %subtitle% there" gives "Hi " and " there". A trailing marker with
        // nothing after it leaves no subtitle, and text after a second marker is dropped.
        if (title.contains("%subtitle%")) {
            String[] split = title.split("%subtitle%");
            if (split.length > 1)
                subtitle = split[1];
            title = split[0];
        }

        if (title != null)
            title = plugin.getIM(this, "message", "[messsage]", title);
        if (subtitle != null)
            subtitle = plugin.getIM(this, "message", "[messsage]", subtitle);

        Snd snd = new Snd().setSender(sender);
        for (Player one : Bukkit.getOnlinePlayers()) {
            // One Snd is reused, so its target is reset before each player's placeholders are
            // resolved.
            snd.setTarget(one);
            plugin.getActionBar().sendTitle(one, plugin.getLM().updateSnd(snd, title), plugin.getLM().updateSnd(snd, subtitle));
        }
        return true;
    }
}
