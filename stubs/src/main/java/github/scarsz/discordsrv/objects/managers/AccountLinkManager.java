// Stand-in for the DiscordSRV plug-in (github.scarsz.discordsrv.objects.managers): which game accounts are linked to Discord accounts.
package github.scarsz.discordsrv.objects.managers;

import java.io.File;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The links kept in the plug-in's linkedaccounts.yml: game account UUID to Discord user id.
 */
public class AccountLinkManager {

    private final File file;

    public AccountLinkManager(File file) {
	this.file = file;
    }

    /** The Discord user id linked to the game account, or null. */
    public String getDiscordId(UUID uuid) {
	return uuid == null ? null : YamlConfiguration.loadConfiguration(file).getString(uuid.toString());
    }
}
