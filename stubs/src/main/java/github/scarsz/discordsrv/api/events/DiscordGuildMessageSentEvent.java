// Stand-in for the DiscordSRV plug-in's API (github.scarsz.discordsrv.api.events): the bot sent a message to a Discord channel.
package github.scarsz.discordsrv.api.events;

public class DiscordGuildMessageSentEvent {
}
