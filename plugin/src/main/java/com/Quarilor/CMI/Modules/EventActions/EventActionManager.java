/*
 * Reads console command lists for each player event from a settings file and runs them when that
 * event fires. load fills the actions map, clearing what an earlier load held, and registers the
 * listener only on its first call, so it can be rerun to reload. Each event handler passes its
 * type and player to perform. perform fills in the player's name, then hands the finished commands
 * to a scheduled task that dispatches them as the console.
 */
package com.Quarilor.CMI.Modules.EventActions;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Commands run from the console when something happens to a player, read from
 * Settings/EventActions.yml (written with empty lists when missing). [playerName] is filled in.
 */
public class EventActionManager implements Listener {

    public enum EventActionType {
	FirstJoin, Join, Quit, Death, Respawn, WorldChange;
    }

    private CMI plugin;
    /**
     * Holds only event types whose list is non-empty, so perform treats a missing entry as nothing
     * to run.
     */
    private final Map<EventActionType, List<String>> actions = new EnumMap<EventActionType, List<String>>(EventActionType.class);
    private boolean registered = false;

    public EventActionManager(CMI plugin) {
	this.plugin = plugin;
    }

    public void load() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "EventActions.yml"));
	c.addComment("Events", "Console commands run when a player first joins, joins, quits, dies, respawns or changes world",
	    "[playerName] is the player");
	actions.clear();
	for (EventActionType one : EventActionType.values()) {
	    List<String> list = c.get("Events." + one.name(), new ArrayList<String>());
	    if (!list.isEmpty())
		actions.put(one, list);
	}
	c.save();

	// Without this guard, a second load would register the listener again and every command would
	// run twice per event.
	if (!registered) {
	    registered = true;
	    Bukkit.getPluginManager().registerEvents(this, plugin);
	}
    }

    private void perform(EventActionType type, Player player) {
	List<String> list = actions.get(type);
	if (list == null || list.isEmpty())
	    return;
	// Names are filled in now, while the player is at hand, so the scheduled task works from a
	// fixed copy of the list.
	List<String> cmds = new ArrayList<String>();
	for (String one : list)
	    cmds.add(one.replace("[playerName]", player.getName()));
	// The commands run on a later task rather than inside the event handler.
	CMIScheduler.runTask(plugin, () -> {
	    // A command written as "/say hi" is dispatched as "say hi"; only one leading slash is
	    // removed.
	    for (String cmd : cmds)
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.startsWith("/") ? cmd.substring(1) : cmd);
	});
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
	// A first-time joiner gets both lists, the FirstJoin commands queued before the Join commands.
	if (!event.getPlayer().hasPlayedBefore())
	    perform(EventActionType.FirstJoin, event.getPlayer());
	perform(EventActionType.Join, event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
	perform(EventActionType.Quit, event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
	perform(EventActionType.Death, event.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
	perform(EventActionType.Respawn, event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
	perform(EventActionType.WorldChange, event.getPlayer());
    }
}
