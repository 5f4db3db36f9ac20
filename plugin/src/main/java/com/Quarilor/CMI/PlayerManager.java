package com.Quarilor.CMI;

import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMILocation;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Every user the plug-in has seen, by UUID and by name (case ignored). Users are loaded from the
 * database at start, added when a new player joins and saved through the DB manager.
 */
public class PlayerManager {

    private static final String FAKE_USER_NAME = "CMI-Fake-Operator";
    private static final UUID FAKE_USER_UUID = UUID.nameUUIDFromBytes(("OfflinePlayer:" + FAKE_USER_NAME).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    private static final UUID EMPTY_USER_UUID = new UUID(0L, 0L);

    private final CMI plugin;
    private final ConcurrentHashMap<UUID, CMIUser> users = new ConcurrentHashMap<UUID, CMIUser>();
    private final ConcurrentHashMap<String, CMIUser> byName = new ConcurrentHashMap<String, CMIUser>();
    private final Set<UUID> alerts = ConcurrentHashMap.newKeySet();
    private Player fakeOperator;

    public PlayerManager(CMI plugin) {
	this.plugin = plugin;
    }

    /**
     * Loads every user from the database.
     */
    public void loadData() {
	long start = System.currentTimeMillis();
	int count = 0;
	for (CMIUser user : plugin.getDbManager().getDB().loadUsers()) {
	    CMIUser old = users.get(user.getUniqueId());
	    // A duplicate row of a UUID: the one with the later login wins
	    if (old != null && old.getLastLogin(false) > user.getLastLogin(false))
		continue;
	    addUser(user);
	    count++;
	}
	plugin.loadMessage("-", count + " users", System.currentTimeMillis() - start);
    }

    /**
     * Writes every user now.
     */
    public void saveAll() {
	plugin.getDbManager().saveUsers(new ArrayList<CMIUser>(users.values()));
    }

    public void addUser(CMIUser user) {
	if (user == null || user.getUniqueId() == null)
	    return;
	users.put(user.getUniqueId(), user);
	if (user.getName() != null)
	    byName.put(user.getName(false).toLowerCase(), user);
	if (user.getAlertUntil() > System.currentTimeMillis())
	    alerts.add(user.getUniqueId());
    }

    /**
     * Moves the user in the name index after its name changed from oldName.
     */
    public void updateName(CMIUser user, String oldName) {
	if (oldName != null) {
	    CMIUser current = byName.get(oldName.toLowerCase());
	    if (current == user)
		byName.remove(oldName.toLowerCase());
	}
	if (user.getName(false) != null && users.containsKey(user.getUniqueId()))
	    byName.put(user.getName(false).toLowerCase(), user);
    }

    /**
     * Gives the user its new name (a player who renamed its account) and saves it.
     */
    public void updateUserName(CMIUser user, String oldName, String newName) {
	if (user == null || newName == null || newName.equals(user.getName(false)))
	    return;
	user.setName(newName, true);
	user.addForDelayedSave();
    }

    /**
     * How many users the plug-in knows.
     */
    public int getTotalUserCount() {
	return users.size();
    }

    /**
     * All users by UUID; the map is not to be changed.
     */
    public Map<UUID, CMIUser> getAllUsers() {
	return Collections.unmodifiableMap(users);
    }

    /**
     * The user of an online player; made (and saved) when the player is new.
     */
    public CMIUser getUser(Player player) {
	if (player == null)
	    return null;
	CMIUser user = users.get(player.getUniqueId());
	if (user != null)
	    return user;
	if (player.getUniqueId().equals(FAKE_USER_UUID))
	    return null;
	user = new CMIUser(player);
	addUser(user);
	user.addForDelayedSave();
	return user;
    }

    public CMIUser getUser(UUID uuid) {
	if (uuid == null)
	    return null;
	return users.get(uuid);
    }

    /**
     * The user of a server record: known users by UUID, else a new user when the server knows the
     * player (it played here before, or is online).
     */
    public CMIUser getUser(OfflinePlayer player) {
	if (player == null)
	    return null;
	if (player instanceof Player)
	    return getUser((Player) player);
	CMIUser user = users.get(player.getUniqueId());
	if (user != null)
	    return user;
	if (player.getName() == null || !player.hasPlayedBefore())
	    return null;
	user = new CMIUser(player.getUniqueId());
	user.setName(player.getName(), false);
	addUser(user);
	user.addForDelayedSave();
	return user;
    }

    /**
     * The user of a server record; with create false only a user already known (none is made).
     */
    public CMIUser getUser(OfflinePlayer player, boolean create) {
	if (create)
	    return getUser(player);
	return player == null ? null : users.get(player.getUniqueId());
    }

    /**
     * The user by name (case ignored), by the text of its UUID, or the user of the online player
     * of that name.
     */
    public CMIUser getUser(String name) {
	if (name == null || name.isEmpty())
	    return null;
	CMIUser user = byName.get(name.toLowerCase());
	if (user != null)
	    return user;
	if (name.length() == 36 && name.contains("-")) {
	    try {
		return getUser(UUID.fromString(name));
	    } catch (IllegalArgumentException e) {
	    }
	}
	Player player = Bukkit.getPlayerExact(name);
	return player == null ? null : getUser(player);
    }

    /**
     * The user whose name is exactly this (case ignored), or null.
     */
    public CMIUser getByName(String name) {
	return name == null ? null : byName.get(name.toLowerCase());
    }

    /**
     * The user meant by a name someone typed: the user of that name, else one whose nickname (colour
     * codes ignored) is that name, else the first online player whose name starts with it.
     */
    public CMIUser getUserByAproxName(String name) {
	if (name == null || name.isEmpty())
	    return null;
	CMIUser user = getUser(name);
	if (user != null)
	    return user;
	String lower = name.toLowerCase();
	for (CMIUser one : users.values()) {
	    if (one.getNickName() == null)
		continue;
	    if (CMIChatColor.stripColor(CMIChatColor.translate(one.getNickName())).equalsIgnoreCase(name))
		return one;
	}
	for (Player one : Bukkit.getOnlinePlayers()) {
	    if (one.getName().toLowerCase().startsWith(lower))
		return getUser(one);
	}
	return null;
    }

    /**
     * Whether a user of this UUID is known.
     */
    public boolean isUserExist(UUID uuid) {
	return uuid != null && users.containsKey(uuid);
    }

    /**
     * Whether the user may be added as a new one: no known user has its UUID and, with byName, none
     * has its name (case ignored).
     */
    public boolean checkForExistingSimilarUser(CMIUser user, boolean byName) {
	if (user == null || user.getUniqueId() == null || users.containsKey(user.getUniqueId()))
	    return false;
	return !byName || user.getName(false) == null || getByName(user.getName(false)) == null;
    }

    /**
     * The users that share a name (case ignored) with another user, by that name in lower case;
     * names of one user only are left out.
     */
    public Map<String, java.util.List<CMIUser>> getDuplicatedUsers() {
	Map<String, java.util.List<CMIUser>> byLowerName = new java.util.LinkedHashMap<String, java.util.List<CMIUser>>();
	for (CMIUser one : users.values()) {
	    if (one.getName(false) != null)
		byLowerName.computeIfAbsent(one.getName(false).toLowerCase(), k -> new ArrayList<CMIUser>()).add(one);
	}
	byLowerName.values().removeIf(list -> list.size() < 2);
	return byLowerName;
    }

    /**
     * Forgets the user (its database row stays): it leaves the user lists and its pending save is
     * dropped; with save, it is written once more first.
     */
    public void softRemoveUser(CMIUser user, boolean save) {
	if (user == null)
	    return;
	if (save)
	    plugin.getDbManager().saveUser(user);
	else
	    plugin.getDbManager().removeForSave(user);
	users.remove(user.getUniqueId(), user);
	if (user.getName(false) != null)
	    byName.remove(user.getName(false).toLowerCase(), user);
	alerts.remove(user.getUniqueId());
	// another user of the same name takes its place in the name index
	for (CMIUser one : users.values()) {
	    if (user.getName(false) != null && user.getName(false).equalsIgnoreCase(one.getName(false))) {
		byName.putIfAbsent(one.getName(false).toLowerCase(), one);
		break;
	    }
	}
    }

    /**
     * Swaps every saved field (all but UUID and name) of the two users; both are saved shortly.
     * False when both are the same user.
     */
    public boolean switchPlayerData(CMIUser source, CMIUser target) {
	if (source == null || target == null || source == target || source.getUniqueId().equals(target.getUniqueId()))
	    return false;
	String sourceData = source.getSaveData();
	String targetData = target.getSaveData();
	source.loadSaveData(targetData);
	target.loadSaveData(sourceData);
	source.addForDelayedSave();
	target.addForDelayedSave();
	return true;
    }

    // Fake operator

    public String getFakeUserName() {
	return FAKE_USER_NAME;
    }

    public UUID getFakeUserUUID() {
	return FAKE_USER_UUID;
    }

    /**
     * The player that stands in as an operator to run commands for the console (when
     * Config.UseFakeOperator is on). Made once, by the game adapter.
     */
    public Player getFakeOperator() {
	if (fakeOperator == null && plugin.getNMS() != null)
	    fakeOperator = plugin.getNMS().createFakeOperator();
	return fakeOperator;
    }

    /**
     * The UUID that stands for "everybody" in ignore lists.
     */
    public UUID getEmptyUserUUID() {
	return EMPTY_USER_UUID;
    }

    // Alerts

    /**
     * Users with an alert set for their next login.
     */
    public Set<UUID> getAlerts() {
	return alerts;
    }

    public void addAlert(UUID uuid) {
	if (uuid != null)
	    alerts.add(uuid);
    }

    public void removeAlert(UUID uuid) {
	if (uuid != null)
	    alerts.remove(uuid);
    }

    // Locations as text

    /**
     * Reads a location written as world;x;y;z[;yaw;pitch] (':', ',' or a space also separate, so "world x:y:z" reads too). Without a
     * world name (x;y;z) the first world is taken. Null when the text is no location.
     */
    public CMILocation convertStringToLocation(String text) {
	return convertStringToLocation(text, true);
    }

    /**
     * @param loadedWorld whether a named world has to be loaded (else the location keeps the name)
     */
    public CMILocation convertStringToLocation(String text, boolean loadedWorld) {
	if (text == null)
	    return null;
	String[] split = text.split("[;:, ]");
	if (split.length < 3)
	    return null;
	int i = 0;
	String worldName = null;
	if (split.length != 3 && split.length != 5) {
	    worldName = split[0];
	    i = 1;
	}
	try {
	    double x = Double.parseDouble(split[i]);
	    double y = Double.parseDouble(split[i + 1]);
	    double z = Double.parseDouble(split[i + 2]);
	    float yaw = split.length > i + 3 ? Float.parseFloat(split[i + 3]) : 0F;
	    float pitch = split.length > i + 4 ? Float.parseFloat(split[i + 4]) : 0F;
	    if (worldName == null) {
		if (Bukkit.getWorlds().isEmpty())
		    return null;
		World world = Bukkit.getWorlds().get(0);
		worldName = world.getName();
	    } else if (loadedWorld && Bukkit.getWorld(worldName) == null)
		return null;
	    CMILocation loc = new CMILocation(worldName, x, y, z);
	    loc.setYaw(yaw);
	    loc.setPitch(pitch);
	    return loc;
	} catch (NumberFormatException e) {
	    return null;
	}
    }

    /**
     * A location as world;x;y;z;yaw;pitch, as convertStringToLocation reads it.
     */
    public String convertLocToString(Location loc) {
	if (loc == null)
	    return null;
	String world = loc.getWorld() == null ? (loc instanceof CMILocation ? ((CMILocation) loc).getWorldName() : "") : loc.getWorld().getName();
	return world + ";" + round(loc.getX()) + ";" + round(loc.getY()) + ";" + round(loc.getZ()) + ";" + round(loc.getYaw()) + ";" + round(loc.getPitch());
    }

    private static double round(double value) {
	return Math.round(value * 100D) / 100D;
    }

    /** A location as "world x:y:z", to two decimals, as convertStringToLocation reads it; "notSet" for none. */
    public String convertLocToStringShort(Location loc) {
	if (loc == null)
	    return "notSet";
	String world = loc.getWorld() == null ? (loc instanceof CMILocation ? ((CMILocation) loc).getWorldName() : "") : loc.getWorld().getName();
	return world + " " + round(loc.getX()) + ":" + round(loc.getY()) + ":" + round(loc.getZ());
    }

    // Social spy

    /**
     * Whether the user of that UUID reads the private messages of others.
     */
    public boolean isSocialSpy(UUID uuid) {
	CMIUser user = getUser(uuid);
	return user != null && user.isSpy();
    }

    // Command spy

    /**
     * Shows a command a player used to every other online player who spies on commands. Players
     * with cmi.command.commandspy.hide stay unseen.
     */
    public void sendMessageToCommandSpies(Player player, String command) {
	if (player == null || command == null)
	    return;
	if (PermissionsManager.CMIPerm.command_$1.hasPermission(player, "commandspy.hide"))
	    return;
	String cmd = command.startsWith("/") ? command : "/" + command;
	Snd snd = new Snd().setSender(player).setTarget(player);
	for (Player one : Bukkit.getOnlinePlayers()) {
	    if (one.equals(player))
		continue;
	    CMIUser spy = users.get(one.getUniqueId());
	    if (spy == null || !spy.isCommandSpy())
		continue;
	    CMILC.sendMessage(one, CMILC.getIM("commandspy", "command", snd, "[command]", cmd), false);
	}
    }

    // Sign spy

    /**
     * Shows the text a player wrote on a sign to every other online player who spies on signs.
     * Players with cmi.command.signspy.hide stay unseen; a sign left blank shows nothing.
     */
    public void sendMessageToSignSpies(Player player, String[] lines) {
	if (player == null || lines == null || PermissionsManager.CMIPerm.command_$1.hasPermission(player, "signspy.hide"))
	    return;
	StringBuilder text = new StringBuilder();
	for (String line : lines) {
	    if (line == null || line.trim().isEmpty())
		continue;
	    if (text.length() > 0)
		text.append(' ');
	    text.append(line.trim());
	}
	if (text.length() == 0)
	    return;
	Snd snd = new Snd().setSender(player).setTarget(player);
	for (Player one : Bukkit.getOnlinePlayers()) {
	    if (one.equals(player))
		continue;
	    CMIUser spy = users.get(one.getUniqueId());
	    if (spy != null && spy.isSignSpy())
		CMILC.sendMessage(one, CMILC.getIM("signspy", "text", snd, "[text]", text.toString()), false);
	}
    }
}
