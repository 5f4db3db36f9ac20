// Stand-in for DiscordSRV's bundled Discord API: a Discord message.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public class Message {

    private final String contentRaw;

    public Message(String contentRaw) {
	this.contentRaw = contentRaw;
    }

    /** The text as written, markdown included. */
    public String getContentRaw() {
	return contentRaw;
    }
}
