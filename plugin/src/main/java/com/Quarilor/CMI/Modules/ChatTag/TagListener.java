/*
 * Handles @-mentions in chat. Tab completion offers visible online player names and nicknames for
 * a token starting with "@", and each chat message has its mention words rewritten in place with a
 * tag color and a color reset. The mentioned player can also get a sound. In hard-core mode a bare
 * word equal to an online player's exact name counts as a mention too. Every setting comes from
 * the tag manager.
 */
package com.Quarilor.CMI.Modules.ChatTag;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChatTabCompleteEvent;

public class TagListener implements Listener {
    private CMI plugin;

    public TagListener(CMI plugin) {
	this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void PlayerChatTabCompleteEvent(PlayerChatTabCompleteEvent event) {

	String last = event.getLastToken();
	if (!last.startsWith("@"))
	    return;

	// Every "@" is removed, not only the first, and the rest is lowercased so the prefix match
	// below ignores case.
	last = last.replace("@", "").toLowerCase();

	for (Player one : Bukkit.getOnlinePlayers()) {
	    // Players the completing player cannot see are never suggested.
	    if (one.getName().toLowerCase().startsWith(last) && event.getPlayer().canSee(one)) {
		event.getTabCompletions().add("@" + one.getName());
	    }
	}

	for (String one : plugin.getNickNameManager().getNickNamesStartingWith(event.getPlayer(), last)) {
	    event.getTabCompletions().add("@" + one);
	}

    }

    @SuppressWarnings("deprecation")
    @EventHandler(priority = EventPriority.NORMAL)
    public void AsyncPlayerChatEvent(AsyncPlayerChatEvent event) {
	if (event.isCancelled())
	    return;
	Player player = event.getPlayer();
	if (!plugin.getTagManager().isChatTagEnabled())
	    return;
	String message = event.getMessage();
	// Names that already got a sound in this message, so a player tagged twice hears it once.
	Set<String> notified = new HashSet<String>();
	// End of the last handled word, so indexOf finds this occurrence; in "hi @Bob hi" the second
	// "hi" is searched from after "@Bob".
	int pos = 0;
	for (String one : message.split(" ")) {
	    int at = message.indexOf(one, pos);
	    pos = at + one.length();
	    if (!one.startsWith("@") && !plugin.getTagManager().isHardCoreMode())
		continue;

	    String name = one;

	    if (one.startsWith("@"))
		name = one.substring(1, one.length());

	    if (name.isEmpty())
		continue;

	    Player target = Bukkit.getPlayerExact(name);

	    // Names with no exact online match, and self-mentions, stay unchanged.
	    if (target == null || target.getName().equals(player.getName()))
		continue;

	    CMIUser targetU = plugin.getPlayerManager().getUser(target);
	    if (targetU == null || targetU.getName() == null)
		continue;

	    String replaceTo = one;

	    if (plugin.getTagManager().isChatTagRemoveEta())
		replaceTo = replaceTo.replace("@", "");

	    // The color codes in the text before the word decide the color restored after the tag; if
	    // there are none, the chat format's last color is used, then RESET.
	    String[] oneLastColor = message.split(one);
	    String lastToken = oneLastColor.length > 0 ? ChatColor.translateAlternateColorCodes('&', oneLastColor[0]) : "";
	    String lastColor = ChatColor.getLastColors(lastToken);
	    if (lastColor.isEmpty()) {
		lastToken = ChatColor.translateAlternateColorCodes('&', event.getFormat());
		lastColor = ChatColor.getLastColors(lastToken);
		if (lastColor.isEmpty())
		    lastColor = ChatColor.RESET.toString();
	    }

	    String tagColor = "";
	    if (PermissionsManager.CMIPerm.tag_color.hasPermission(player))
		tagColor = plugin.getTagManager().getChatTagColor();

	    // Replaces only the current occurrence of this word in the message.
	    message = message.substring(0, at) + tagColor + replaceTo + lastColor + message.substring(pos);
	    // Moves pos past the inserted color codes and tag so the next search starts after the
	    // rewritten text.
	    pos = at + tagColor.length() + replaceTo.length() + lastColor.length();

	    if (targetU.isOnline() && targetU.isTagSoundEnabled() && notified.add(target.getName())) {
		Player targetO = targetU.getPlayer();
		// Any error while playing the sound is ignored so the message is still set.
		try {
		    if (plugin.getTagManager().getSound() != null)
			targetO.playSound(targetO.getLocation(), plugin.getTagManager().getSound(), plugin.getTagManager().getVolume(), plugin.getTagManager().getPitch());
		} catch (Exception e) {
		}
	    }

	}
	// The message is replaced only once, after every word has been handled.
	event.setMessage(message);
    }

}
