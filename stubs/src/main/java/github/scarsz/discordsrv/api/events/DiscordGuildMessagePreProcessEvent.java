// Stand-in for the DiscordSRV plug-in's API (github.scarsz.discordsrv.api.events): a Discord message about to be relayed to the game.
package github.scarsz.discordsrv.api.events;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;

/**
 * A message written in a Discord channel; a subscriber that relays it itself cancels it.
 */
public class DiscordGuildMessagePreProcessEvent {

    private final TextChannel channel;
    private final User author;
    private final Message message;
    private boolean cancelled = false;

    public DiscordGuildMessagePreProcessEvent(TextChannel channel, User author, Message message) {
	this.channel = channel;
	this.author = author;
	this.message = message;
    }

    public TextChannel getChannel() {
	return channel;
    }

    public User getAuthor() {
	return author;
    }

    public Message getMessage() {
	return message;
    }

    public boolean isCancelled() {
	return cancelled;
    }

    public void setCancelled(boolean cancelled) {
	this.cancelled = cancelled;
    }
}
