/*
 * Optional bridge to DiscordSRV: the constructor looks the plug-in up once and, if it is present,
 * keeps it, registers a chat listener and subscribes a DiscordSRVListener. sendDiscordMessage
 * forwards a player's message to DiscordSRV's main text channel only when the plug-in was found
 * and the config enables DiscordSRV support.
 */
package com.Quarilor.CMI.Modules.DiscordSRV;

import com.Quarilor.CMI.CMI;

import github.scarsz.discordsrv.DiscordSRV;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class DiscordSRVManager {
    private CMI plugin;
    private DiscordSRV DiscordSRV;

    public DiscordSRVManager(CMI plugin) {
	this.plugin = plugin;
	Plugin Plug = this.plugin.getServer().getPluginManager().getPlugin("DiscordSRV");
	if (Plug != null) {
	    DiscordSRV = (DiscordSRV) Plug;
	    plugin.consoleMessage("Found DiscordSRV");
	    plugin.getServer().getPluginManager().registerEvents(new DiscordSRVChatListener(plugin), plugin);
	    // The full class name is needed because the field named DiscordSRV hides the class, and
	    // api is a static member of that class.
	    github.scarsz.discordsrv.DiscordSRV.api.subscribe(new DiscordSRVListener());
	}
    }

    public boolean enabled() {
	if (DiscordSRV != null)
	    return true;

	return false;

    }

    public void sendDiscordMessage(Player player, String message) {
	if (!enabled())
	    return;

	if (!plugin.getConfigManager().isDiscordSRVSupport())
	    return;

	DiscordSRV.processChatMessage(player, message, DiscordSRV.getMainTextChannel().getName(), false);
    }
}
