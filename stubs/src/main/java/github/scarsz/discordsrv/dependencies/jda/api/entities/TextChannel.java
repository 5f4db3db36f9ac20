// Stand-in for DiscordSRV's bundled Discord API: a text channel.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public class TextChannel {

    private final String name;

    public TextChannel(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }
}
