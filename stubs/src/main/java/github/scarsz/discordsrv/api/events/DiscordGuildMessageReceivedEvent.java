// Stand-in for the DiscordSRV plug-in's API (github.scarsz.discordsrv.api.events): a message was received in a Discord channel.
package github.scarsz.discordsrv.api.events;

public class DiscordGuildMessageReceivedEvent {
}
