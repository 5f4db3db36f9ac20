// Replacement of the maker's library: sends coloured messages to the console and to senders.
package net.Quarilor.CMILib.Messages;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

import net.Quarilor.CMILib.Colors.CMIChatColor;

public class CMIMessages {

    /** Sends the text, colours translated, to the server console. */
    public static void consoleMessage(String text) {
	if (text == null)
	    return;
	Bukkit.getConsoleSender().sendMessage(CMIChatColor.translate(text));
    }

    /**
     * Sends the text, colours translated, to the sender. A text with !actionbar!, !title!, !subtitle! or !broadcast!
     * parts goes where those parts say (see {@link CMIMultiMessage}).
     */
    public static void sendMessage(CommandSender sender, String text) {
	if (sender == null || text == null)
	    return;
	CMIMultiMessage multi = new CMIMultiMessage(text);
	if (multi.isMultiType()) {
	    multi.show(sender);
	    return;
	}
	sender.sendMessage(CMIChatColor.translate(text));
    }

    /** Sends each line as a message (see sendMessage). */
    public static void showMessage(CommandSender sender, java.util.List<String> lines) {
	if (lines == null)
	    return;
	for (String one : lines)
	    sendMessage(sender, one);
    }
}
