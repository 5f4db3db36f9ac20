// Stand-in for DiscordSRV's bundled Discord API: a Discord user.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public class User {

    private final String name;

    public User(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }
}
