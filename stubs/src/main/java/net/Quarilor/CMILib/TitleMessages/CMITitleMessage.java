// Replacement of the maker's library: title and subtitle messages.
package net.Quarilor.CMILib.TitleMessages;

import org.bukkit.entity.Player;

import net.Quarilor.CMILib.Colors.CMIChatColor;

public class CMITitleMessage {

    /** Shows a title and subtitle (either may be null) with the given fade-in, stay and fade-out ticks. */
    public static void send(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
	if (player == null)
	    return;
	player.sendTitle(title == null ? "" : CMIChatColor.translate(title), subtitle == null ? "" : CMIChatColor.translate(subtitle), fadeIn, stay, fadeOut);
    }

    /** Shows a title and subtitle (either may be null) for 3.5 seconds, fading in and out. */
    public static void send(Player player, String title, String subtitle) {
	if (player == null)
	    return;
	player.sendTitle(title == null ? "" : CMIChatColor.translate(title), subtitle == null ? "" : CMIChatColor.translate(subtitle), 10, 70, 20);
    }
}
