// Stand-in for the DiscordSRV plug-in's API (github.scarsz.discordsrv.api.events): a game chat message about to be sent to Discord.
package github.scarsz.discordsrv.api.events;

public class GameChatMessagePreProcessEvent {
}
