package com.Quarilor.CMI.Modules.CmdWarmUp;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.CmdCooldown.CooldownManager;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.Modules.Teleportations.TeleportManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command and teleport warm ups, read from Settings/CommandWarmUps.yml. A command with a warm up
 * is held back: after the given seconds it is used again for the player, unless the player moved
 * (when CancelOnMove is on) or left. Players holding the bypass permission have none.
 */
public class WarmUpManager {

    public static final String bypassPermission = "cmi.command.warmupbypass";

    private CMI plugin;
    private boolean enabled = true;
    private boolean cancelOnMove = true;
    private int teleportWarmUp = 0;
    private String startMessage = "&eCommand will run in &6[time] &esec. Don't move";
    private String cancelMessage = "&cWarm up was cancelled";
    /** Configured command (lower case) -> warm up in seconds. */
    private final Map<String, Integer> warmups = new LinkedHashMap<String, Integer>();
    /** Players in a warm up. */
    private final Map<UUID, WarmUp> active = new ConcurrentHashMap<UUID, WarmUp>();
    /** Players whose warm up of that command just ended, so the next use of it goes through. */
    private final Map<UUID, String> finished = new ConcurrentHashMap<UUID, String>();

    private class WarmUp {
	private CMITask task;
	private Location start;
	private int left;
    }

    public WarmUpManager(CMI plugin) {
	this.plugin = plugin;
	loadConfig();
    }

    public void loadConfig() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "CommandWarmUps.yml"));
	c.addComment("Enabled", "Turns command warm ups on or off");
	enabled = c.get("Enabled", true);
	c.addComment("CancelOnMove", "Cancels the warm up when the player moves to another block");
	cancelOnMove = c.get("CancelOnMove", true);
	c.addComment("List", "Commands with a warm up, as command:seconds, for example cmi heal:5",
	    "Players holding " + bypassPermission + " have no warm ups");
	List<String> list = c.get("List", new ArrayList<String>());
	c.addComment("TeleportWarmUp", "Seconds before an accepted teleport request is carried out, 0 for none");
	teleportWarmUp = c.get("TeleportWarmUp", 0);
	c.addComment("Messages.Start", "[time] is filled in with the seconds left");
	startMessage = c.get("Messages.Start", startMessage);
	cancelMessage = c.get("Messages.Cancel", cancelMessage);
	c.save();

	warmups.clear();
	for (String one : list) {
	    int index = one.lastIndexOf(':');
	    if (index < 1)
		continue;
	    try {
		warmups.put(CooldownManager.clean(one.substring(0, index)), Integer.parseInt(one.substring(index + 1).trim()));
	    } catch (NumberFormatException e) {
		plugin.consoleMessage("&cWrong warm up line: " + one);
	    }
	}
    }

    private int getWarmUp(String cmd) {
	String best = CooldownManager.getCoveringEntry(cmd, warmups.keySet());
	return best == null ? 0 : warmups.get(best);
    }

    /**
     * Starts the warm up of a command. True when the command is held back now (it is used again
     * when the warm up ends); false when it may run right away.
     */
    public boolean startCmdUsage(CommandSender sender, String cmd) {
	if (!enabled || !(sender instanceof Player) || sender.hasPermission(bypassPermission))
	    return false;
	Player player = (Player) sender;
	String clean = CooldownManager.clean(cmd);
	if (clean.equals(finished.get(player.getUniqueId()))) {
	    finished.remove(player.getUniqueId());
	    return false;
	}
	int sec = getWarmUp(clean);
	if (sec <= 0)
	    return false;
	start(player, sec, () -> {
	    finished.put(player.getUniqueId(), clean);
	    player.performCommand(cmd.startsWith("/") ? cmd.substring(1) : cmd);
	    finished.remove(player.getUniqueId());
	});
	return true;
    }

    /**
     * Teleports the player to the location after the teleport warm up, right away when there is
     * none.
     */
    public void startTeleportUsage(TeleportManager.TpAction action, Player player, Location loc) {
	CMITeleportType type = action == TeleportManager.TpAction.tpahere ? CMITeleportType.TpHere : action == TeleportManager.TpAction.tpaall ? CMITeleportType.TpAll : CMITeleportType.Tp;
	Runnable tp = () -> plugin.getTeleportHandler().teleportPlayer(player, loc, type);
	if (!enabled || teleportWarmUp <= 0 || player.hasPermission(bypassPermission)) {
	    tp.run();
	    return;
	}
	start(player, teleportWarmUp, tp);
    }

    private void start(Player player, int sec, Runnable whenDone) {
	cancel(player.getUniqueId());
	WarmUp w = new WarmUp();
	w.start = player.getLocation().clone();
	w.left = sec;
	active.put(player.getUniqueId(), w);
	player.sendMessage(CMIChatColor.translate(startMessage.replace("[time]", String.valueOf(sec))));
	w.task = CMIScheduler.scheduleSyncRepeatingTask(plugin, () -> {
	    if (!player.isOnline()) {
		cancel(player.getUniqueId());
		return;
	    }
	    if (cancelOnMove && moved(w.start, player.getLocation())) {
		cancel(player.getUniqueId());
		player.sendMessage(CMIChatColor.translate(cancelMessage));
		return;
	    }
	    w.left--;
	    if (w.left > 0)
		return;
	    cancel(player.getUniqueId());
	    whenDone.run();
	}, 20L, 20L);
    }

    private static boolean moved(Location from, Location to) {
	return from.getWorld() != to.getWorld() || from.getBlockX() != to.getBlockX() || from.getBlockY() != to.getBlockY() || from.getBlockZ() != to.getBlockZ();
    }

    private void cancel(UUID uuid) {
	WarmUp w = active.remove(uuid);
	if (w != null && w.task != null)
	    w.task.cancel();
    }
}
