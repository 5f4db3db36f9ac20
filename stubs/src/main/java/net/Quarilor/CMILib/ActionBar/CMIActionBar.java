// Replacement of the maker's library: action bar messages.
package net.Quarilor.CMILib.ActionBar;

import java.util.Collection;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.TitleMessages.CMITitleMessage;

public class CMIActionBar {

    /**
     * Shows the text above the player's hot bar for that many seconds: the game keeps it about
     * three seconds, so it is sent again every two seconds while the time lasts.
     */
    public static void send(Player player, String text, int seconds) {
	send(player, text);
	if (player == null || text == null || seconds <= 3)
	    return;
	Plugin plugin = CMILib.getInstance().getPlugin();
	if (plugin == null)
	    return;
	for (int at = 40; at < seconds * 20 - 20; at += 40)
	    Bukkit.getScheduler().runTaskLater(plugin, () -> {
		if (player.isOnline())
		    send(player, text);
	    }, at);
    }

    /** As send(player, text, seconds) for each player. */
    public static void send(Collection<? extends Player> players, String text, int seconds) {
	if (players == null)
	    return;
	for (Player one : players)
	    send(one, text, seconds);
    }

    /** Shows a title and subtitle (either may be null) to the player. */
    public void sendTitle(Player player, String title, String subtitle) {
	CMITitleMessage.send(player, title, subtitle);
    }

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
