/*
 * Resolves who sent a message, or who it is about, and fills bracketed placeholders in locale text
 * with that party's details. The party can be held as a name, a CMIUser, a CommandSender, or any
 * mix of them. The set and reset methods keep these consistent by dropping any held identity whose
 * name no longer matches. The types list supplies placeholder prefixes, so with type "target" the
 * text "[targetName]" gets filled. updateLocale uses the user's data when one is held (live player
 * stats or logout location), else the bare sender name, and then the held name for per-type name
 * placeholders still left.
 */
package com.Quarilor.CMI.Containers;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.CustomText.CTextManager;

import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMIPlayer;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class SndUser {
    private String name = null;
    private CMIUser user = null;
    private CommandSender commandSender = null;
    /**
     * Placeholder prefixes; each is prepended to every field key, so every replacement step loops
     * over all of them.
     */
    private List<String> types = new ArrayList<String>();

    public SndUser(String... types) {
	for (String one : types) {
	    this.types.add(one);
	}
    }

    /**
     * Java picks this overload over the varargs one for exactly two arguments; the resulting types
     * list is the same.
     */
    public SndUser(String type, String secondaryType) {
	types.add(type);
	types.add(secondaryType);
    }

    public Player getPlayer() {
	return user == null ? null : user.getPlayer(false);
    }

    public CommandSender getCommandSender() {
	return commandSender;
    }

    /**
     * A name that was set and differs is replaced, and a sender with another name is dropped; a
     * null user clears only the user, leaving name and sender untouched.
     */
    public void reset(CMIUser user) {
	if (user != null && name != null && !name.equals(user.getName()))
	    this.name = user.getName();
	if (user != null && commandSender != null && !commandSender.getName().equals(user.getName()))
	    this.commandSender = null;
	this.user = user;
    }

    /**
     * A Player sender also looks up its CMIUser, while any other sender clears the user; the name
     * is rewritten only when one was already held.
     */
    public void reset(CommandSender sender) {
	if (sender != null && name != null && !name.equals(sender.getName()))
	    this.name = sender.getName();
	if (sender instanceof Player)
	    this.user = CMIUser.getUser((Player) sender);
	else
	    this.user = null;
	commandSender = sender;
    }

    /**
     * Drops the user and sender when their names differ from the new name (case-sensitive
     * compare); a null name clears the name but keeps both.
     */
    public void reset(String name) {
	if (name != null && user != null && !user.getName().equals(name))
	    this.user = null;
	if (name != null && commandSender != null && !commandSender.getName().equals(name))
	    this.commandSender = null;
	this.name = name;
    }

    public void reset() {
	name = null;
	user = null;
	commandSender = null;
    }

    public SndUser set(Player player) {
	// Player is a CommandSender, so this runs reset(CommandSender), which already stores the
	// sender and looks up the user.
	reset(player);
	if (player == null)
	    return this;
	commandSender = player;
	name = player.getName();
	// Retries the lookup only when reset found no user for this player.
	if (user == null)
	    user = CMIUser.getUser(player);
	return this;
    }

    public SndUser set(CMIUser user) {
	reset(user);
	this.user = user;
	if (user == null)
	    return this;
	name = user.getName();
	return this;
    }

    public SndUser set(CommandSender commandSender) {
	reset(commandSender);
	// Only a Player sender sets the name; console is kept as given, block and remote-console
	// senders are replaced by the server console sender, and any other kind stays as reset stored
	// it.
	if (commandSender instanceof Player) {
	    if (user == null)
		user = CMIUser.getUser((Player) commandSender);
	    name = commandSender.getName();
	    this.commandSender = commandSender;
	} else if (commandSender instanceof ConsoleCommandSender)
	    this.commandSender = commandSender;
	else if (commandSender instanceof BlockCommandSender || commandSender instanceof RemoteConsoleCommandSender)
	    this.commandSender = Bukkit.getConsoleSender();
	return this;
    }

    public CMIUser getUser() {
	return user;
    }

    public void setUser(CMIUser user) {
	reset(user);
	this.user = user;
    }

    public String getName() {
	return name;
    }

    public SndUser setName(String name) {
	reset(name);
	this.name = name;
	return this;
    }

    public String updateLocale(String text) {
	return updateLocale(text, null);
    }

    public String updateLocale(String text, @Nullable CommandSender exclude) {
	// Text without a bracket cannot hold a placeholder, so it is returned untouched.
	if (text != null && text.contains("[")) {
	    if (this.getUser() != null) {
		text = this.replaceUser(user, exclude, text);
	    } else if (this.getCommandSender() != null) {

		String senderName = this.getCommandSender().getName();

		// The console and the fake user both show the localized console label instead of their raw
		// name.
		if (senderName.equalsIgnoreCase("Console") || senderName.equalsIgnoreCase(CMI.getInstance().getPlayerManager().getFakeUserName())) {
		    senderName = LC.info_Console.getLocale();
		}

		String first = replace(text, "name", senderName);

		for (String one : this.types) {
		    first = replace(first, one + "Name", senderName);
		    first = replace(first, one + "DisplayName", senderName);
		    first = replace(first, one + "Prefix", "");
		    first = replace(first, one + "Suffix", "");
		}
		// With no user there is no prefix or suffix to show, so the bare and per-type ones are
		// blanked.
		text = replace(replace(first, "prefix", ""), "suffix", "");

	    }
	    // Runs after the user or sender pass, so it fills only per-type placeholders those left
	    // behind; Name and DisplayName both get the plain held name.
	    if (this.getName() != null) {
		String name = this.getName();
		if (name.equalsIgnoreCase("Console") || name.equalsIgnoreCase(CMI.getInstance().getPlayerManager().getFakeUserName()))
		    name = LC.info_Console.getLocale();

		for (String one : this.types) {
		    text = replace(text, one + "Name", name);
		    text = replace(text, one + "DisplayName", name);
		    text = replace(text, one + "Prefix", "");
		    text = replace(text, one + "Suffix", "");
		}

		return text;
	    }
	}
	return text;
    }

    private String replaceUser(CMIUser user, @Nullable CommandSender exclude, String text) {
	// [serverName] comes from the proxy server name when behind BungeeCord, otherwise the local
	// server name.
	text = replace(text, "serverName", CMI.getInstance().getBungeeCordManager().isBungeeCord() ? CMI.getInstance().getBungeeCordManager().getThisServerName() : CMILib.getInstance().getReflectionManager().getServerName());
	if (text == null || user == null)
	    return text;
	// An online user gets live stats and current position through replacePlayer, so the offline
	// path below is skipped.
	if (user.isOnline()) {
	    for (String one : this.types) {
		text = replacePlayer(one, user.getPlayer(false), exclude, text);
	    }
	    return text;
	}

	for (String one : this.types) {
	    // For a user who is not online, offon is filled before the name fields, and position comes
	    // from the stored logout location if any.
	    text = userTranslate(user, one, replace(text, one + "offon", offOn(user.getPlayer(false), exclude)));
	}

	if (user.getLogOutLocation() != null) {
	    for (String one : this.types) {
		text = replaceLocation(one, user.getLogOutLocation(), text);
	    }
	    return text;
	}
	return text;

    }

    private String userTranslate(CMIUser user, String type, String text) {

	String first = "";
	// The fake user shows the localized console label in every name field and no prefix or suffix.
	if (user.getName().equalsIgnoreCase(CMI.getInstance().getPlayerManager().getFakeUserName()))
	    first = replace(replace(replace(replace(replace(replace(text, type + "Name", LC.info_Console.getLocale()), type + "Nick", LC.info_Console.getLocale()), type + "NickName", LC.info_Console.getLocale()),
		type + "DisplayName", LC.info_Console.getLocale()), type + "Prefix", ""), type + "Suffix", "");
	else
	    first = replace(replace(replace(replace(replace(replace(text, type + "Name", user.getName()), type + "Nick", user.getNickName()), type + "NickName", user.getDisplayName(true)), type + "DisplayName",
		user.getDisplayName(true)), type + "Prefix", CMIChatColor.translate(user.getPrefix())), type + "Suffix", CMIChatColor.translate(user.getSuffix()));

	// Level and total exp read 0 when no Player object is available for the user.
	return replace(replace(first, type + "Lvl", user.getPlayer(false) != null ? user.getLevel() : 0), type + "Exp", user.getPlayer(false) != null ? user.getTotalExp() : 0L);
    }

    private String offOn(Player player, CommandSender sender) {
	// A Player viewer who cannot see the target gets the offline state; other viewers, or a null
	// target, go straight to CMILC.getOffOn(player).
	return player != null && sender instanceof Player ? !((Player) sender).canSee(player) ? CMILC.getOffOn(false) : CMILC.getOffOn(player) : CMILC.getOffOn(player);
    }

    private String replacePlayer(String type, Player player, CommandSender sender, String text) {
	if (text == null || player == null)
	    return text;
	text = replace(text, type + "offon", offOn(player, sender));
	// Health and max health are truncated to whole numbers, so 19.5 shows as 19.
	text = replace(text, type + "Hp", (int) player.getHealth());
	text = replace(text, type + "MaxHp", (int) CMIPlayer.getMaxHealth(player));
	text = replace(text, type + "Hunger", player.getFoodLevel());
	if (player.getGameMode() != null)
	    text = replace(text, type + "GameMode", CMILib.getInstance().getLM().getMessage("info.variables." + player.getGameMode().name().toLowerCase()));

	CMIUser user = CMIUser.getUser(player);
	if (user != null) {
	    // Fills name fields for every type, not only this one, from the player's own CMIUser.
	    for (String one : this.types) {
		text = userTranslate(user, one, text);
	    }
	}

	if (player.getLocation() != null) {
	    text = replaceLocation(type, player.getLocation(), text);
	}
	return text;

    }

    public static String replaceLocation(String type, Location loc, String text) {
	if (text == null || !text.contains("["))
	    return text;
	if (loc == null)
	    return text;
	// Coordinates are block positions and yaw and pitch are truncated toward zero, so a yaw of
	// -90.7 becomes -90.
	text = replace(text, type + "X", loc.getBlockX());
	text = replace(text, type + "Y", loc.getBlockY());
	text = replace(text, type + "Z", loc.getBlockZ());
	text = replace(text, type + "Yaw", (int) loc.getYaw());
	text = replace(text, type + "Pitch", (int) loc.getPitch());
	if (loc.getWorld() != null) {
	    text = replace(text, type + "WorldName", loc.getWorld().getName());
	    // Both keys take the world name; the closing bracket keeps [typeWorld] from matching
	    // inside [typeWorldName].
	    text = replace(text, type + "World", loc.getWorld().getName());
	}
	return text;
    }

    // Case-insensitive replacement of every [from] placeholder with the cleaned value of to
    private static String replace(String test, Object from, Object to) {
	// A null from leaves the text unchanged, and further down a null to becomes an empty string.
	if (test == null || !test.contains("[") || from == null)
	    return test;

	String fromStr = "[" + from + "]";
	String toStr = to == null ? "" : String.valueOf(to);

	toStr = CTextManager.clean(toStr);

	int fromLen = fromStr.length();
	StringBuilder sb = new StringBuilder(test.length());
	int i = 0;

	while (i < test.length()) {
	    // For "Hi [NAME]!" with from "name" and to "Bob", index 3 matches ignoring case, Bob is
	    // appended, the index jumps to 9 and the result is "Hi Bob!".
	    if (i + fromLen <= test.length() && test.regionMatches(true, i, fromStr, 0, fromLen)) {
		sb.append(toStr);
		// Jumping past the match means the inserted value is never rescanned in this call, even if
		// it contains the same placeholder.
		i += fromLen;
	    } else {
		sb.append(test.charAt(i));
		i++;
	    }
	}

	return sb.toString();
    }

}
