// Stand-in for the DiscordSRV plug-in (github.scarsz.discordsrv): a plug-in that relays game chat to a Discord channel.
package github.scarsz.discordsrv;

import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps the chat messages it was handed for its main channel, as the real plug-in would post them.
 */
public class DiscordSRV extends JavaPlugin {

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
