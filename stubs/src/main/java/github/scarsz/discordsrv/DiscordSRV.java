// Stand-in for the DiscordSRV plug-in (github.scarsz.discordsrv): a plug-in that relays game chat to a Discord channel.
package github.scarsz.discordsrv;

import github.scarsz.discordsrv.api.ApiManager;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.objects.managers.AccountLinkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps the chat messages it was handed for its main channel, as the real plug-in would post them;
 * messages from Discord go through its event bus {@link #api} to the subscribed listeners.
 */
public class DiscordSRV extends JavaPlugin {

    /** The event bus of the plug-in loaded last. */
    public static ApiManager api = new ApiManager();
    private static DiscordSRV plugin;
    private AccountLinkManager accountLinkManager;

    public DiscordSRV() {
	plugin = this;
	api = new ApiManager();
    }

    public static DiscordSRV getPlugin() {
	return plugin;
    }

    public AccountLinkManager getAccountLinkManager() {
	if (accountLinkManager == null)
	    accountLinkManager = new AccountLinkManager(new File(getDataFolder(), "linkedaccounts.yml"));
	return accountLinkManager;
    }

    private final TextChannel mainTextChannel = new TextChannel("global");
    private final List<String> relayed = new ArrayList<String>();

    public TextChannel getMainTextChannel() {
	return mainTextChannel;
    }

    public void processChatMessage(Player player, String message, String channel, boolean cancelled) {
	if (cancelled)
	    return;
	relayed.add("[" + channel + "] " + player.getName() + ": " + message);
	getLogger().info("Discord " + relayed.get(relayed.size() - 1));
    }
}
