package com.Quarilor.CMI.Modules.CmdCooldown;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command cool downs, read from Settings/CommandCooldowns.yml. Each entry of the list is
 * "command:seconds"; a typed command is covered by the longest entry it starts with, so "cmi heal"
 * covers "cmi heal Steve". Players with the bypass permission, and the console, have none.
 */
public class CooldownManager {

    public static final String bypassPermission = "cmi.command.cooldownbypass";

    private CMI plugin;
    private boolean enabled = true;
    private String inCooldownMessage = "&eYou can use &6/[command] &eagain in &6[time]";
    /** Configured command (lower case) -> cool down in seconds. */
    private final Map<String, Long> cooldowns = new LinkedHashMap<String, Long>();
    /** The running cool downs of the player, by configured command (kept with its user). */
    private static Map<String, CmdCooldown.CMICooldown> used(CommandSender sender) {
	com.Quarilor.CMI.Containers.CMIUser user = com.Quarilor.CMI.Containers.CMIUser.getUser((Player) sender);
	return user == null ? new HashMap<String, CmdCooldown.CMICooldown>() : user.getCommandCooldowns().getList();
    }

    public CooldownManager(CMI plugin) {
	this.plugin = plugin;
	loadConfig();
    }

    public void loadConfig() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "CommandCooldowns.yml"));
	c.addComment("Enabled", "Turns command cool downs on or off");
	enabled = c.get("Enabled", true);
	c.addComment("List", "Commands with a cool down, as command:seconds, for example cmi heal:60",
	    "Players holding " + bypassPermission + " have no cool downs");
	List<String> list = c.get("List", new ArrayList<String>());
	c.addComment("Message", "Sent when the command is still in its cool down. [command] and [time] are filled in");
	inCooldownMessage = c.get("Message", inCooldownMessage);
	c.save();

	cooldowns.clear();
	for (String one : list) {
	    int index = one.lastIndexOf(':');
	    if (index < 1)
		continue;
	    try {
		long sec = Long.parseLong(one.substring(index + 1).trim());
		cooldowns.put(clean(one.substring(0, index)), sec);
	    } catch (NumberFormatException e) {
		plugin.consoleMessage("&cWrong cool down line: " + one);
	    }
	}
    }

    /**
     * A command text as settings list it: lower case, without the leading "/" and doubled spaces.
     */
    public static String clean(String cmd) {
	if (cmd == null)
	    return "";
	cmd = cmd.trim().toLowerCase();
	if (cmd.startsWith("/"))
	    cmd = cmd.substring(1);
	return cmd.replaceAll(" +", " ");
    }

    /**
     * The longest of the listed commands that covers this command text (the text itself or the
     * text followed by arguments), or null.
     */
    public static String getCoveringEntry(String cmd, Collection<String> entries) {
	cmd = clean(cmd);
	String best = null;
	for (String one : entries) {
	    if ((cmd.equals(one) || cmd.startsWith(one + " ")) && (best == null || one.length() > best.length()))
		best = one;
	}
	return best;
    }

    /**
     * The configured command covering this command text, or null.
     */
    private String getEntry(String cmd) {
	return getCoveringEntry(cmd, cooldowns.keySet());
    }

    private boolean isAffected(CommandSender sender) {
	return enabled && sender instanceof Player && !sender.hasPermission(bypassPermission);
    }

    /**
     * Milliseconds left of this command's cool down for the sender, 0 when none.
     */
    private long getTimeLeft(CommandSender sender, String entry) {
	Map<String, CmdCooldown.CMICooldown> map = used(sender);
	CmdCooldown.CMICooldown one = map.get(entry);
	if (one == null)
	    return 0L;
	long left = one.getEndTime() - System.currentTimeMillis();
	if (left <= 0) {
	    map.remove(entry);
	    return 0L;
	}
	return left;
    }

    private void inform(CommandSender sender, String entry, long left) {
	sender.sendMessage(CMIChatColor.translate(inCooldownMessage.replace("[command]", entry).replace("[time]", CMITimeManager.to24hourShort(left))));
    }

    /**
     * True (and the sender is told how long is left) while the command is in its cool down.
     */
    public boolean isCmdInCooldown(CommandSender sender, String cmd) {
	if (!isAffected(sender))
	    return false;
	String entry = getEntry(cmd);
	if (entry == null)
	    return false;
	long left = getTimeLeft(sender, entry);
	if (left <= 0)
	    return false;
	inform(sender, entry, left);
	return true;
    }

    public boolean canUseCmd(CommandSender sender, String cmd) {
	return canUseCmd(sender, cmd, true, true);
    }

    /**
     * Whether the sender may use the command now. When it may and the command has a cool down,
     * the cool down starts (with start).
     *
     * @param inform tells the sender the time left when it may not
     * @param start starts the cool down when the command may be used
     */
    public boolean canUseCmd(CommandSender sender, String cmd, boolean inform, boolean start) {
	if (!isAffected(sender))
	    return true;
	String entry = getEntry(cmd);
	if (entry == null)
	    return true;
	long left = getTimeLeft(sender, entry);
	if (left > 0) {
	    if (inform)
		inform(sender, entry, left);
	    return false;
	}
	com.Quarilor.CMI.Containers.CMIUser user = start ? com.Quarilor.CMI.Containers.CMIUser.getUser((Player) sender) : null;
	if (user != null)
	    user.getCommandCooldowns().addCooldown(entry, System.currentTimeMillis(), cooldowns.get(entry) * 1000L);
	return true;
    }

    /**
     * Ends the sender's cool down of that command, as when the command was refused and should not
     * count.
     */
    public void removeCooldown(CommandSender sender, String cmd) {
	if (!(sender instanceof Player))
	    return;
	String entry = getEntry(cmd);
	if (entry == null)
	    return;
	used(sender).remove(entry);
    }
}
