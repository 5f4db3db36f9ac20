// Replacement of the maker's library: commands kept behind a one-off id, run when a player uses the id.
package net.Quarilor.CMILib.Shadow;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.Plugin;

import net.Quarilor.CMILib.CMILib;

/**
 * A command kept behind an id, so a chat link can carry the id instead of the command: the player
 * the command was made for types (or clicks) "/LABEL shadowcmd ID" and the command runs, as that
 * player or as the console. Other players can't use the id; an id that is not kept is used up
 * by its first use.
 */
public class ShadowCommand {

    private static final Map<String, ShadowCommand> commands = new ConcurrentHashMap<>();
    private static Plugin listeningFor = null;

    private final UUID owner;
    private final String command;
    private final boolean keep;
    private final ShadowCommandType type;

    private ShadowCommand(UUID owner, String command, boolean keep, ShadowCommandType type) {
	this.owner = owner;
	this.command = command;
	this.keep = keep;
	this.type = type;
    }

    /**
     * Keeps the command for the player and gives its id.
     *
     * @param keep whether the id stays usable after its first use
     */
    public static String addShadowCmd(Player player, String command, boolean keep, ShadowCommandType type) {
	registerListener();
	String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	commands.put(id, new ShadowCommand(player == null ? null : player.getUniqueId(), command, keep, type == null ? ShadowCommandType.Player : type));
	return id;
    }

    /**
     * Runs the command behind the id for the player; false when there is none for that player.
     */
    public static boolean perform(Player player, String id) {
	ShadowCommand one = id == null ? null : commands.get(id);
	if (one == null || one.owner != null && !one.owner.equals(player.getUniqueId()))
	    return false;
	if (!one.keep)
	    commands.remove(id);
	String line = one.command.startsWith("/") ? one.command.substring(1) : one.command;
	if (one.type == ShadowCommandType.Console)
	    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
	else
	    Bukkit.dispatchCommand(player, line);
	return true;
    }

    private static synchronized void registerListener() {
	Plugin plugin = CMILib.getInstance().getPlugin();
	if (plugin == null || plugin == listeningFor || !plugin.isEnabled())
	    return;
	listeningFor = plugin;
	Bukkit.getPluginManager().registerEvents(new Listener() {
	    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	    public void onCommand(PlayerCommandPreprocessEvent event) {
		String[] parts = event.getMessage().trim().split(" +");
		if (parts.length != 3 || !parts[1].equalsIgnoreCase("shadowcmd"))
		    return;
		if (perform(event.getPlayer(), parts[2]))
		    event.setCancelled(true);
	    }
	}, plugin);
    }
}
