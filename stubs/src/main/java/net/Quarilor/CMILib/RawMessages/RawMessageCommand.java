// Replacement of the maker's library: a piece of code a chat click runs, through a generated command.
package net.Quarilor.CMILib.RawMessages;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.Plugin;

import net.Quarilor.CMILib.CMILib;

/**
 * Code to run when a player clicks a chat message. getCommand() gives the command ("/cmilrmc <id>") to attach to
 * the message; when someone sends it, run(sender) is called. Unless kept (setKeep), it runs once. Unused commands
 * are forgotten after an hour.
 */
public abstract class RawMessageCommand {

    static final String ROOT = "cmilrmc";
    private static final long LIFETIME = 60 * 60 * 1000L;
    private static final Map<String, RawMessageCommand> COMMANDS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Plugin listeningFor = null;

    private final String id;
    private final long created = System.currentTimeMillis();
    private boolean keep = false;

    public RawMessageCommand() {
	purge();
	this.id = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
	COMMANDS.put(id, this);
    }

    public abstract void run(CommandSender sender);

    /** The command that runs this code, with its leading '/'. */
    public String getCommand() {
	listen();
	return "/" + ROOT + " " + id;
    }

    /** Keeps the command after it ran, so it can be clicked again. */
    public void setKeep(boolean keep) {
	this.keep = keep;
    }

    private static void purge() {
	long now = System.currentTimeMillis();
	for (Iterator<RawMessageCommand> it = COMMANDS.values().iterator(); it.hasNext();) {
	    if (now - it.next().created > LIFETIME)
		it.remove();
	}
    }

    /** Runs the command the text names; false when the text is no such command. */
    static boolean perform(CommandSender sender, String commandLine) {
	String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
	String[] split = line.trim().split(" +");
	if (split.length < 2 || !split[0].equalsIgnoreCase(ROOT))
	    return false;
	RawMessageCommand cmd = COMMANDS.get(split[1]);
	if (cmd == null)
	    return true;
	if (!cmd.keep)
	    COMMANDS.remove(split[1]);
	cmd.run(sender);
	return true;
    }

    /** Catches the generated commands before the server looks for them. */
    private static synchronized void listen() {
	Plugin plugin = CMILib.getInstance().getPlugin();
	if (plugin == null || plugin == listeningFor || !plugin.isEnabled())
	    return;
	listeningFor = plugin;
	Bukkit.getPluginManager().registerEvents(new Listener() {
	    @EventHandler(priority = EventPriority.LOWEST)
	    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
		if (event.isCancelled())
		    return;
		if (perform(event.getPlayer(), event.getMessage()))
		    event.setCancelled(true);
	    }

	    @EventHandler(priority = EventPriority.LOWEST)
	    public void onServerCommand(ServerCommandEvent event) {
		if (event.isCancelled())
		    return;
		if (perform(event.getSender(), event.getCommand()))
		    event.setCancelled(true);
	    }
	}, plugin);
    }
}
