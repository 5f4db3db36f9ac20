// Replacement of the maker's library: action bar messages.
package net.Quarilor.CMILib.ActionBar;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import net.Quarilor.CMILib.Colors.CMIChatColor;

public class CMIActionBar {

    /** Shows the text above a player's hot bar; any other sender gets it as a chat line. */
    public static void send(CommandSender sender, String text) {
	if (sender == null || text == null)
	    return;
	String translated = CMIChatColor.translate(text);
	if (sender instanceof Player)
	    ((Player) sender).sendActionBar(translated);
	else
	    sender.sendMessage(translated);
    }
}
