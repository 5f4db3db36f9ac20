/*
 * Adds the first word of each enabled alias a player may use to the command list sent to that
 * player, and fills tab completions for typed alias text through the shared completion method. The
 * permission test runs only for aliases that require permission: custom aliases need their
 * customalias node, and other aliases need the command node of the plug-in command they run.
 */
package com.Quarilor.CMI.Modules.Alias;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CommandAlias;
import com.Quarilor.CMI.Containers.CommandAliasType;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.server.TabCompleteEvent;

/**
 * For servers from 1.14: the aliases a player may use are added to the commands the player's
 * game knows, and the alias's own completions are offered (see AliasTabCompListener_1_13_older).
 */
public class AliasTabCompListener_1_14_never implements Listener {

    @EventHandler(priority = EventPriority.HIGH)
    public void onCommandSend(PlayerCommandSendEvent event) {
	Player player = event.getPlayer();
	for (CommandAlias one : CMI.getInstance().getAliasManager().getAll().values()) {
	    if (!one.getState() || one.getAlias() == null || one.getAlias().isEmpty())
		continue;
	    if (one.isRequiresPerm()) {
		if (one.getType() == CommandAliasType.custom && !PermissionsManager.CMIPerm.customalias_$1.hasPermission(player, one.getAliasAsOneWordNS()))
		    continue;
		// An alias that is not custom and has no command name skips this test and is always sent.
		if (one.getType() != CommandAliasType.custom && one.getCmiCommandName() != null && !PermissionsManager.CMIPerm.command_$1.hasPermission(player, one.getCmiCommandName()))
		    continue;
	    }
	    // Only the first word is sent, so "help ?" adds "help".
	    String label = one.getAlias().split(" ")[0];
	    if (!event.getCommands().contains(label))
		event.getCommands().add(label);
	}
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onTabComplete(TabCompleteEvent event) {
	List<String> result = AliasTabCompListener_1_13_older.complete(event.getBuffer());
	// A null result means the text is no alias with completions, so the event's own completions
	// stay.
	if (result != null)
	    event.setCompletions(result);
    }
}
