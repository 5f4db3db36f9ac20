package com.Quarilor.CMI.Containers;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.ChatFormat.CMIChatRoom;
import com.Quarilor.CMI.Modules.DataBase.DBDAO.UserTablesFields;
import com.Quarilor.CMI.Modules.Economy.CMIEconomyAccount;
import com.Quarilor.CMI.Modules.Homes.CmiHome;
import com.Quarilor.CMI.Modules.Jail.CMIJail;
import com.Quarilor.CMI.Modules.Jail.CMIJailCell;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;
import com.Quarilor.CMI.Modules.PlayerOptions.PlayerOption;
import com.Quarilor.CMI.Modules.SpawnerCharge.CMIPlayerCharge;
import com.Quarilor.CMI.Modules.Statistics.StatsManager;
import com.Quarilor.CMI.Modules.Vanish.CMIVanish;
import com.Quarilor.CMI.Modules.Warnings.CMIPlayerWarning;
import com.Quarilor.CMI.events.CMIAfkEnterEvent;
import com.Quarilor.CMI.events.CMIAfkLeaveEvent;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMILocation;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The plug-in's record of one player, online or not. Saved fields go to the users table through
 * the DB manager: addForDelayedSave() marks the user as changed, and the change is written a few
 * seconds later (at once on quit and on stop).
 */
public class CMIUser {

    private static final Gson GSON = new Gson();

    private final UUID uuid;
    private int id = 0;
    private String name;
    private String nickName;
    private String skin;
    private boolean fakeAccount = false;

    private String prefix;
    private String suffix;
    private String group;

    private long lastLogin = 0L;
    private long lastLogoff = 0L;
    private long totalPlayTime = 0L;
    /** When the running session began; 0 while offline. */
    private long sessionStart = 0L;

    private Location logOutLocation;
    private Location deathLoc;
    private Location lastTeleportLocation;
    private long lastPatrol = 0L;
    private String bungeeBackLocation;

    private final LinkedHashMap<String, CmiHome> homes = new LinkedHashMap<String, CmiHome>();
    private final Set<UUID> ignores = new LinkedHashSet<UUID>();
    private final List<PlayerMail> mails = new ArrayList<PlayerMail>();
    private final List<PlayerNote> notes = new ArrayList<PlayerNote>();
    private final LinkedHashMap<String, Integer> ips = new LinkedHashMap<String, Integer>();
    private String lastIp;

    private CMIEconomyAccount economyAccount;

    private long tfly = 0L;
    private long tgod = 0L;
    private boolean vanished = false;
    private CMIVanish vanish;

    private boolean flying = false;
    private boolean wasFlying = false;
    private boolean hadAllowFlight = false;
    private CMIFlightCharge flightCharge;
    private CMIPlayerCharge pCharge;

    private long mutedUntil = 0L;
    private String mutedReason;
    private long shadowMutedUntil = 0L;
    private boolean silenceMode = false;
    private boolean commandSpy = false;

    private long alertUntil = 0L;
    private String alertReason;

    private CMIBanEntry banEntry;

    private String jailName;
    private Integer jailCellId;
    private long jailedUntil = 0L;
    private String jailedReason;
    private UUID jailedBy;

    private boolean cuffed = false;
    private final LinkedHashMap<String, Boolean> options = new LinkedHashMap<String, Boolean>();
    private final List<CMIPlayerWarning> warnings = new ArrayList<CMIPlayerWarning>();

    private AfkInfo afkInfo;
    private String afkReason;
    private CMIChatRoom chatRoom;
    private CMIPlayerInventory inventory;

    public CMIUser(UUID uuid) {
	this.uuid = uuid;
    }

    public CMIUser(Player player) {
	this(player.getUniqueId());
	this.name = player.getName();
    }

    private static CMI plugin() {
	return CMI.getInstance();
    }

    // Lookups

    public static CMIUser getUser(Player player) {
	return plugin().getPlayerManager().getUser(player);
    }

    public static CMIUser getUser(UUID uuid) {
	return plugin().getPlayerManager().getUser(uuid);
    }

    public static CMIUser getUser(String name) {
	return plugin().getPlayerManager().getUser(name);
    }

    /**
     * The online player with exactly this name (case ignored), or null.
     */
    public static Player getOnlinePlayer(String name) {
	return getOnlinePlayer(name, false);
    }

    /**
     * The online player with this name (case ignored). With approximate, a nickname or the start of
     * a name also matches.
     */
    public static Player getOnlinePlayer(String name, boolean approximate) {
	if (name == null)
	    return null;
	Player player = Bukkit.getPlayerExact(name);
	if (player != null || !approximate)
	    return player;
	CMIUser user = plugin().getPlayerManager().getUserByAproxName(name);
	return user == null ? null : user.getPlayer();
    }

    /**
     * As getOnlinePlayer(name), but a player the viewer cannot see (vanished) is not found.
     */
    public static Player getOnlinePlayer(CommandSender viewer, String name) {
	return getOnlinePlayer(viewer, name, false);
    }

    public static Player getOnlinePlayer(CommandSender viewer, String name, boolean approximate) {
	Player player = getOnlinePlayer(name, approximate);
	if (player != null && viewer instanceof Player && !((Player) viewer).canSee(player))
	    return null;
	return player;
    }

    public static Player getOnlinePlayer(UUID uuid) {
	return uuid == null ? null : Bukkit.getPlayer(uuid);
    }

    /**
     * The server's record of a player by name, looked up off the main thread; it may be a player
     * who never joined.
     */
    public static CompletableFuture<OfflinePlayer> getOfflinePlayer(String name) {
	return CompletableFuture.supplyAsync(() -> Bukkit.getOfflinePlayer(name));
    }

    // Identity

    public UUID getUniqueId() {
	return uuid;
    }

    public int getId() {
	return id;
    }

    public void setId(int id) {
	this.id = id;
    }

    /**
     * The current name: the online player's name when online, else the last known one.
     */
    public String getName() {
	return getName(true);
    }

    /**
     * @param update whether the name is first refreshed from the online player
     */
    public String getName(boolean update) {
	if (update) {
	    Player player = getPlayer();
	    if (player != null && !player.getName().equals(name))
		setName(player.getName(), true);
	}
	return name;
    }

    /**
     * @param index whether the player manager's name index follows the change
     */
    public void setName(String name, boolean index) {
	String old = this.name;
	this.name = name;
	if (index && plugin() != null) {
	    plugin().getPlayerManager().updateName(this, old);
	    // a player who renamed the account: whowas keeps the names
	    if (old != null && name != null && !old.equals(name))
		plugin().getNamesChecker().addName(uuid, old, name);
	}
    }

    public boolean isFakeAccount() {
	return fakeAccount;
    }

    public void setFakeAccount(boolean fakeAccount) {
	this.fakeAccount = fakeAccount;
    }

    /**
     * The online player, or null.
     */
    public Player getPlayer() {
	return Bukkit.getPlayer(uuid);
    }

    /**
     * @param loadOffline whether an offline player is loaded from its saved data
     */
    public Player getPlayer(boolean loadOffline) {
	Player player = getPlayer();
	if (player != null || !loadOffline)
	    return player;
	return plugin().getNMS() == null ? null : plugin().getNMS().getPlayer(this);
    }

    public OfflinePlayer getOfflinePlayer() {
	Player player = getPlayer();
	if (player != null)
	    return player;
	return Bukkit.getOfflinePlayer(uuid);
    }

    public boolean isOnline() {
	Player player = getPlayer();
	return player != null && player.isOnline();
    }

    public boolean hasPermission(CMIPerm perm) {
	Player player = getPlayer();
	return player != null && perm.hasPermission(player);
    }

    // Names shown

    public String getNickName() {
	return nickName;
    }

    /**
     * The name of the player whose skin this player wears, or null for the own skin.
     */
    public String getSkin() {
	return skin;
    }

    /**
     * Sets the nickname (null removes it) and updates the display name.
     */
    public void setNickName(String nickName, boolean save) {
	this.nickName = nickName;
	updateDisplayName(false);
	if (save)
	    addForDelayedSave();
    }

    /**
     * The nickname when set, else the name; with colours.
     */
    public String getDisplayName() {
	return getDisplayName(true);
    }

    /**
     * @param colors whether colour codes stay in (else they are stripped)
     */
    public String getDisplayName(boolean colors) {
	String display = nickName != null && !nickName.isEmpty() ? nickName : getName(false);
	if (display == null)
	    return null;
	return colors ? CMIChatColor.translate(display) : CMIChatColor.stripColor(CMIChatColor.translate(display));
    }

    /**
     * Puts the display name on the online player.
     *
     * @param tabList whether the tab list name follows it
     */
    public void updateDisplayName(boolean tabList) {
	Player player = getPlayer();
	if (player == null)
	    return;
	String display = getDisplayName(true);
	player.setDisplayName(display);
	if (tabList)
	    player.setPlayerListName(display);
    }

    /**
     * Shows the display name again on the player: display name and tab list name.
     */
    public void reapplyNamePlate() {
	updateDisplayName(true);
    }

    public String getPrefix() {
	return prefix;
    }

    public void setPrefix(String prefix) {
	this.prefix = prefix;
    }

    public String getSuffix() {
	return suffix;
    }

    public void setSuffix(String suffix) {
	this.suffix = suffix;
    }

    /**
     * The group last reported for this player, or the main group the permission system gives the
     * online player.
     */
    public String getGroupName() {
	if (group != null)
	    return group;
	Player player = getPlayer();
	if (player == null)
	    return "";
	String main = plugin().getPermissionsManager().getMainGroup(player);
	return main == null ? "" : main;
    }

    public void setGroupName(String group) {
	this.group = group;
    }

    // Places

    /**
     * Where the player is, or where it logged out when offline.
     */
    public Location getLocation() {
	Player player = getPlayer();
	return player != null ? player.getLocation() : logOutLocation;
    }

    public World getWorld() {
	Location loc = getLocation();
	return loc == null ? null : loc.getWorld();
    }

    public Location getLogOutLocation() {
	return logOutLocation;
    }

    public void setLogOutLocation(Location logOutLocation) {
	this.logOutLocation = logOutLocation;
    }

    public Location getDeathLoc() {
	return deathLoc;
    }

    public void setDeathLoc(Location deathLoc) {
	this.deathLoc = deathLoc;
    }

    public Location getLastTeleportLocation() {
	return lastTeleportLocation;
    }

    public void setLastTeleportLocation(Location lastTeleportLocation) {
	this.lastTeleportLocation = lastTeleportLocation;
    }

    /**
     * The back location on another server of the network, as "server;location".
     */
    public String getBungeeBackLocation() {
	return bungeeBackLocation;
    }

    public void setBungeeBackLocation(String bungeeBackLocation) {
	this.bungeeBackLocation = bungeeBackLocation;
    }

    /**
     * The compass direction the player faces, or null when offline.
     */
    public CMIDirection getLookDirection() {
	Player player = getPlayer();
	return player == null ? null : CMIDirection.getFromYaw(player.getLocation().getYaw());
    }

    /**
     * The compass heading the player looks towards, 0 to 360 degrees with 0 being south, or 0 when
     * offline.
     */
    public double getLookDirectionInDegrees() {
	Player player = getPlayer();
	if (player == null)
	    return 0;
	double yaw = player.getLocation().getYaw() % 360;
	if (yaw < 0)
	    yaw += 360;
	return yaw;
    }

    // Inventory and experience

    public CMIPlayerInventory getInventory() {
	if (inventory == null)
	    inventory = new CMIPlayerInventory(this);
	return inventory;
    }

    public ItemStack getItemInHand() {
	Player player = getPlayer();
	return player == null ? null : player.getInventory().getItemInMainHand();
    }

    /**
     * Puts the item in the player's main hand.
     */
    public void setItemInHand(ItemStack item) {
	Player player = getPlayer();
	if (player != null)
	    player.getInventory().setItemInMainHand(item);
    }

    public int getLevel() {
	Player player = getPlayer();
	return player == null ? 0 : player.getLevel();
    }

    /**
     * The experience the player has gathered on its current level.
     */
    public long getExpForCurrentLevel() {
	Player player = getPlayer();
	if (player == null)
	    return 0L;
	return Math.round(player.getExp() * CMIExperience.getExpToNextLevel(player.getLevel()));
    }

    /**
     * All experience the player has: that of every level reached plus the current level's part.
     */
    public long getTotalExp() {
	Player player = getPlayer();
	if (player == null)
	    return 0L;
	return CMIExperience.getTotalExpToLevel(player.getLevel()) + getExpForCurrentLevel();
    }

    /**
     * The online player's value of the server statistic behind the group; 0 when offline or when
     * the server has no plain (untyped) statistic for it.
     */
    public long getStatistic(StatsManager.CMIStatistic stat) {
	Player player = getPlayer();
	if (player == null || stat == null)
	    return 0L;
	Statistic statistic = plugin().getStatsManager().getStatistic(stat);
	if (statistic == null)
	    return 0L;
	try {
	    return player.getStatistic(statistic);
	} catch (IllegalArgumentException e) {
	    return 0L;
	}
    }

    // Times

    /**
     * @param update whether an online player counts as logging in right now when no time is known
     */
    public long getLastLogin(boolean update) {
	if (update && lastLogin == 0L && isOnline())
	    lastLogin = System.currentTimeMillis();
	return lastLogin;
    }

    /**
     * When the player last logged in (now for an online player with no time known).
     */
    public long getLastLogin() {
	return getLastLogin(true);
    }

    public void setLastLogin(long lastLogin) {
	this.lastLogin = lastLogin;
    }

    /**
     * @param update whether the last login stands in when no logoff time is known
     */
    public long getLastLogoff(boolean update) {
	if (update && lastLogoff == 0L)
	    return lastLogin;
	return lastLogoff;
    }

    public void setLastLogoff(long lastLogoff) {
	this.lastLogoff = lastLogoff;
    }

    /**
     * Milliseconds played.
     *
     * @param includeSession whether the running session of an online player is added
     */
    public long getTotalPlayTime(boolean includeSession) {
	if (includeSession && sessionStart > 0)
	    return totalPlayTime + Math.max(0L, System.currentTimeMillis() - sessionStart);
	return totalPlayTime;
    }

    public long getTotalPlayTime() {
	return getTotalPlayTime(true);
    }

    public void setTotalPlayTime(long totalPlayTime) {
	this.totalPlayTime = totalPlayTime;
    }

    /**
     * Called on join: records the time and the address.
     */
    public void onLogin(Player player) {
	lastLogin = System.currentTimeMillis();
	sessionStart = lastLogin;
	if (!player.getName().equals(name))
	    setName(player.getName(), true);
	if (player.getAddress() != null && player.getAddress().getAddress() != null)
	    addIp(player.getAddress().getAddress().getHostAddress());
    }

    /**
     * Called on quit: adds the session to the play time and keeps where the player left.
     */
    public void onLogoff(Player player) {
	long now = System.currentTimeMillis();
	if (sessionStart > 0)
	    totalPlayTime += Math.max(0L, now - sessionStart);
	sessionStart = 0L;
	lastLogoff = now;
	logOutLocation = player.getLocation() == null ? null : player.getLocation().clone();
	afkInfo = null;
	if (tfly == -1L)
	    tfly = 0L;
	if (tgod == -1L)
	    tgod = 0L;
	leaveChatRoom();
    }

    // Money

    public CMIEconomyAccount getEconomyAccount() {
	if (economyAccount == null)
	    economyAccount = new CMIEconomyAccount(this);
	return economyAccount;
    }

    public double getBalance() {
	return getEconomyAccount().getBalance();
    }

    public String getFormatedBalance() {
	return plugin().getEconomyManager().format(getBalance());
    }

    public boolean has(Double amount) {
	return amount == null || hasMoney(amount);
    }

    public boolean hasMoney(double amount) {
	return getEconomyAccount().has(amount);
    }

    public boolean deposit(Double amount) {
	return amount != null && getEconomyAccount().deposit(amount);
    }

    /**
     * @param source who the money comes from
     */
    public boolean deposit(double amount, CMIUser source) {
	return getEconomyAccount().deposit(amount);
    }

    public boolean withdraw(Double amount) {
	return amount != null && getEconomyAccount().withdraw(amount);
    }

    /**
     * @param target who the money goes to
     */
    public boolean withdraw(double amount, CMIUser target) {
	return getEconomyAccount().withdraw(amount);
    }

    // Saving

    /**
     * Marks the user as changed; the DB manager writes it shortly.
     */
    public void addForDelayedSave() {
	plugin().getDbManager().addForSave(this);
    }

    /**
     * Writes the user now when it is offline (an online user is written on quit).
     */
    public void saveIfOffline() {
	if (!isOnline())
	    plugin().getDbManager().saveUser(this);
    }

    // Ignores, mail, notes, addresses

    public Set<UUID> getIgnores() {
	return ignores;
    }

    public boolean isIgnoring(UUID uuid) {
	return ignores.contains(uuid) || ignores.contains(plugin().getPlayerManager().getEmptyUserUUID()) && !this.uuid.equals(uuid);
    }

    public void addIgnore(UUID uuid, boolean save) {
	ignores.add(uuid);
	if (save)
	    addForDelayedSave();
    }

    public void removeIgnore(UUID uuid) {
	ignores.remove(uuid);
    }

    public List<PlayerMail> getMails() {
	return mails;
    }

    public void addMail(PlayerMail mail, boolean save) {
	mails.add(mail);
	if (save)
	    addForDelayedSave();
    }

    public void removeMail(PlayerMail mail) {
	mails.remove(mail);
    }

    public void clearMails() {
	mails.clear();
    }

    public List<PlayerNote> getNotes() {
	return notes;
    }

    public void addNote(PlayerNote note, boolean save) {
	notes.add(note);
	if (save)
	    addForDelayedSave();
    }

    /**
     * The addresses the player joined from, each with how many times.
     */
    public LinkedHashMap<String, Integer> getIps() {
	return ips;
    }

    public void addIp(String ip) {
	if (ip == null)
	    return;
	ips.merge(ip, 1, Integer::sum);
	lastIp = ip;
    }

    public String getLastIp() {
	Player player = getPlayer();
	if (player != null && player.getAddress() != null && player.getAddress().getAddress() != null)
	    return player.getAddress().getAddress().getHostAddress();
	return lastIp;
    }

    // Homes

    /**
     * Homes by name, in the order they were set.
     */
    public LinkedHashMap<String, CmiHome> getHomes() {
	return homes;
    }

    /**
     * The home of this name (case ignored), or null.
     */
    public CmiHome getHome(String name) {
	if (name == null)
	    return null;
	CmiHome home = homes.get(name);
	if (home != null)
	    return home;
	for (Map.Entry<String, CmiHome> one : homes.entrySet()) {
	    if (one.getKey().equalsIgnoreCase(name))
		return one.getValue();
	}
	return null;
    }

    public void addHome(CmiHome home, boolean save) {
	CmiHome old = getHome(home.getName());
	if (old != null)
	    homes.remove(old.getName());
	homes.put(home.getName(), home);
	if (save)
	    addForDelayedSave();
    }

    public void removeHome(CmiHome home) {
	if (home == null)
	    return;
	homes.remove(home.getName());
    }

    /**
     * Closes the window the player has open; nothing for null.
     */
    public static void closeInventory(Player player) {
	if (player != null)
	    player.closeInventory();
    }

    /**
     * How many homes count toward the limit: those whose world is loaded.
     */
    public int getValidHomeCount() {
	int count = 0;
	for (CmiHome one : homes.values()) {
	    if (one.getLoc() != null && one.getLoc().getWorld() != null)
		count++;
	}
	return count;
    }

    /**
     * The homes placed in that slot of the homes window; null when none is.
     */
    public Set<CmiHome> getHomesBySlot(Integer slot) {
	Set<CmiHome> found = new LinkedHashSet<CmiHome>();
	for (CmiHome one : homes.values()) {
	    if (slot != null && slot.equals(one.getSlot()))
		found.add(one);
	}
	return found.isEmpty() ? null : found;
    }

    /**
     * The homes in the world of that name (case ignored).
     */
    public Set<CmiHome> getHomesFromWorld(String worldName) {
	Set<CmiHome> found = new LinkedHashSet<CmiHome>();
	for (CmiHome one : homes.values()) {
	    if (one.getLoc() != null && one.getLoc().getWorldName() != null && one.getLoc().getWorldName().equalsIgnoreCase(worldName))
		found.add(one);
	}
	return found;
    }

    // Modes

    /**
     * God mode: the game's own god flag of the online player, or a running temporary god.
     */
    public boolean isGod() {
	Player player = getPlayer();
	if (player != null && plugin().getNMS() != null && plugin().getNMS().getGodMode(player))
	    return true;
	return tgod == -1L || tgod > System.currentTimeMillis();
    }

    /**
     * Temporary god end time: 0 none, -1 until relog, else the end in milliseconds.
     */
    public long getTgod() {
	return tgod;
    }

    public void setTgod(long tgod) {
	this.tgod = tgod;
    }

    /**
     * Temporary fly end time: 0 none, -1 until relog, else the end in milliseconds.
     */
    public long getTfly() {
	return tfly;
    }

    public void setTfly(long tfly) {
	this.tfly = tfly;
    }

    public boolean isFlying() {
	Player player = getPlayer();
	return player != null ? player.isFlying() : flying;
    }

    /**
     * Flight state for the next join of an offline player; applied to an online one at once.
     */
    public void setFlying(Boolean flying) {
	this.flying = flying != null && flying;
	Player player = getPlayer();
	if (player != null && player.getAllowFlight())
	    player.setFlying(this.flying);
    }

    public boolean isWasFlying() {
	return wasFlying;
    }

    public void setWasFlying(Boolean wasFlying) {
	this.wasFlying = wasFlying != null && wasFlying;
    }

    public boolean isHadAllowFlight() {
	return hadAllowFlight;
    }

    public void setHadAllowFlight(Boolean hadAllowFlight) {
	this.hadAllowFlight = hadAllowFlight != null && hadAllowFlight;
    }

    public CMIFlightCharge getFlightCharge() {
	if (flightCharge == null)
	    flightCharge = new CMIFlightCharge(this);
	return flightCharge;
    }

    public CMIPlayerCharge getPCharge() {
	if (pCharge == null)
	    pCharge = new CMIPlayerCharge(this);
	return pCharge;
    }

    public CMIVanish getVanish() {
	if (vanish == null)
	    vanish = new CMIVanish(this);
	return vanish;
    }

    public boolean isVanished() {
	return vanished;
    }

    /**
     * Turns vanish on or off and lets the vanish manager hide or show the player.
     */
    public void setVanished(Boolean vanished) {
	this.vanished = vanished != null && vanished;
	updateVanishMode();
    }

    /**
     * Applies the vanish state to the online player.
     */
    public void updateVanishMode() {
	if (isOnline())
	    plugin().getVanishManager().applyVanish(this);
    }

    /**
     * Whether the user is shown the commands other players use.
     */
    public boolean isCommandSpy() {
	return commandSpy;
    }

    public void setCommandSpy(boolean commandSpy, boolean save) {
	this.commandSpy = commandSpy;
	if (save)
	    addForDelayedSave();
    }

    public boolean isSilenceMode() {
	return silenceMode;
    }

    public void setSilenceMode(Boolean silenceMode) {
	this.silenceMode = silenceMode != null && silenceMode;
    }

    public boolean isNoPayToggled() {
	Boolean state = getOptionState(PlayerOption.acceptingMoney);
	return state != null && !state;
    }

    /**
     * Whether the player turned teleports to them off (the acceptingTPA option off).
     */
    public boolean isTeleportToggled() {
	Boolean state = getOptionState(PlayerOption.acceptingTPA);
	return state != null && !state;
    }

    public void setTeleportToggled(boolean toggled, boolean save) {
	options.put(PlayerOption.acceptingTPA.name(), !toggled);
	if (save)
	    addForDelayedSave();
    }

    /**
     * The place the player logged out at, or null.
     */
    public CMILocation getCMILogOutLocation() {
	if (logOutLocation == null || logOutLocation instanceof CMILocation)
	    return (CMILocation) logOutLocation;
	return new CMILocation(logOutLocation);
    }

    /**
     * When a staff member last patrolled this player (0 when never, this session).
     */
    public long getLastPatrol() {
	return lastPatrol;
    }

    public void setPatroled() {
	lastPatrol = System.currentTimeMillis();
    }

    // Private messages, spying, chat tags

    public UUID getUuid() {
	return uuid;
    }

    /**
     * Whether the player takes private messages (the acceptingPM option).
     */
    public boolean isAcceptingPM() {
	return getOptionState(PlayerOption.acceptingPM);
    }

    public void setAcceptingPM(boolean state) {
	setOptionState(PlayerOption.acceptingPM, state);
    }

    /**
     * Whether the player reads the private messages of others (the chatSpy option).
     */
    public boolean isSpy() {
	return getOptionState(PlayerOption.chatSpy);
    }

    public void setSpy(boolean state) {
	setOptionState(PlayerOption.chatSpy, state);
    }

    /**
     * Whether the player is shown the text of signs others write (the signSpy option).
     */
    public boolean isSignSpy() {
	return getOptionState(PlayerOption.signSpy);
    }

    public void setSignSpy(boolean state, boolean save) {
	options.put(PlayerOption.signSpy.name(), state);
	if (save)
	    addForDelayedSave();
    }

    /**
     * Whether a sound plays when someone tags the player in chat (the tagSound option).
     */
    public boolean isTagSoundEnabled() {
	return getOptionState(PlayerOption.tagSound);
    }

    // Boss bar messages

    private final Map<String, com.Quarilor.CMI.Modules.BossBar.BossBarInfo> bossBars = new java.util.concurrent.ConcurrentHashMap<String, com.Quarilor.CMI.Modules.BossBar.BossBarInfo>();

    /**
     * The boss bar messages shown to the player, by lower case bar name.
     */
    public Map<String, com.Quarilor.CMI.Modules.BossBar.BossBarInfo> getBossBarInfo() {
	return bossBars;
    }

    public com.Quarilor.CMI.Modules.BossBar.BossBarInfo getBossBar(String name) {
	return name == null ? null : bossBars.get(name.toLowerCase());
    }

    /**
     * Shows the boss bar message. A bar of the same name is updated instead: it keeps its fill
     * and text when the new message gives none.
     */
    public void addBossBar(com.Quarilor.CMI.Modules.BossBar.BossBarInfo bar) {
	String key = bar.getNameOfBar().toLowerCase();
	com.Quarilor.CMI.Modules.BossBar.BossBarInfo old = bossBars.get(key);
	if (old != null && old != bar) {
	    old.cancelHideScheduler();
	    old.cancelAutoScheduler();
	    bar.setBar(old.getBar());
	    if (bar.getPercentage() == null)
		bar.setPercentage(old.getPercentage());
	    if (bar.getTitleOfBar().isEmpty())
		bar.setTitleOfBar(old.getTitleOfBar());
	}
	bossBars.put(key, bar);
	plugin().getBossBarManager().Show(bar);
    }

    public void removeBossBar(com.Quarilor.CMI.Modules.BossBar.BossBarInfo bar) {
	bossBars.remove(bar.getNameOfBar().toLowerCase(), bar);
    }

    /**
     * Takes every boss bar message off the player's screen.
     */
    public void hideBossBars() {
	for (com.Quarilor.CMI.Modules.BossBar.BossBarInfo one : new ArrayList<com.Quarilor.CMI.Modules.BossBar.BossBarInfo>(bossBars.values()))
	    one.remove();
    }

    // Options

    /**
     * The player's choice for this option, or the option's default when not chosen.
     */
    public Boolean getOptionState(PlayerOption option) {
	Boolean state = options.get(option.name());
	return state != null ? state : option.isEnabledByDefault();
    }

    public void setOptionState(PlayerOption option, boolean state) {
	options.put(option.name(), state);
	addForDelayedSave();
    }

    // Afk

    public boolean isAfk() {
	return afkInfo != null;
    }

    public AfkInfo getAfkInfo() {
	return afkInfo;
    }

    public String getAfkReason() {
	return afkReason;
    }

    public void setAfkReason(String afkReason) {
	this.afkReason = afkReason;
    }

    /**
     * Enters or leaves afk mode. Entering fires CMIAfkEnterEvent (a listener may cancel it),
     * leaving fires CMIAfkLeaveEvent; the afk manager announces both.
     */
    public void setAfk(boolean afk, CMIAfkEnterEvent.AfkType type) {
	if (afk == isAfk())
	    return;
	Player player = getPlayer();
	if (afk) {
	    if (player != null) {
		CMIAfkEnterEvent event = new CMIAfkEnterEvent(player, type);
		Bukkit.getPluginManager().callEvent(event);
		if (event.isCancelled())
		    return;
	    }
	    afkInfo = new AfkInfo(System.currentTimeMillis(), type);
	    plugin().getAfkManager().setAfk(this, type);
	} else {
	    long from = afkInfo.getAfkFrom();
	    afkInfo = null;
	    afkReason = null;
	    if (player != null)
		Bukkit.getPluginManager().callEvent(new CMIAfkLeaveEvent(player, from));
	    plugin().getAfkManager().stopAfk(this);
	}
    }

    // Chat rooms

    public CMIChatRoom getChatRoom() {
	return chatRoom;
    }

    public void setChatRoom(CMIChatRoom chatRoom) {
	this.chatRoom = chatRoom;
    }

    /**
     * Leaves the chat room the user is in. Callers tell the members first.
     */
    public void leaveChatRoom() {
	if (chatRoom != null)
	    chatRoom.removeUser(this);
	chatRoom = null;
    }

    // Mute

    /**
     * Muted, openly or in the shadow.
     */
    public boolean isMuted() {
	return mutedUntil > System.currentTimeMillis() || isShadowMuted();
    }

    public long getMutedUntil() {
	return mutedUntil;
    }

    public void setMutedUntil(long mutedUntil) {
	this.mutedUntil = mutedUntil;
    }

    public String getMutedReason() {
	return mutedReason;
    }

    public void setMutedReason(String mutedReason) {
	this.mutedReason = mutedReason;
    }

    public boolean isShadowMuted() {
	return shadowMutedUntil > System.currentTimeMillis();
    }

    public long getShadowMutedUntil() {
	return shadowMutedUntil;
    }

    public void setShadowMutedUntil(long shadowMutedUntil) {
	this.shadowMutedUntil = shadowMutedUntil;
    }

    // Alerts

    public long getAlertUntil() {
	return alertUntil;
    }

    public String getAlertReason() {
	return alertReason;
    }

    public void setAlertReason(String alertReason) {
	this.alertReason = alertReason;
	addForDelayedSave();
    }

    /**
     * Sets the alert; 0 removes it. The player manager keeps the list of alerted players.
     */
    public void setAlertUntil(long alertUntil) {
	this.alertUntil = alertUntil;
	if (alertUntil > System.currentTimeMillis())
	    plugin().getPlayerManager().addAlert(uuid);
	else
	    plugin().getPlayerManager().removeAlert(uuid);
	addForDelayedSave();
    }

    public void setAlertUntil(long alertUntil, String reason) {
	this.alertReason = reason;
	setAlertUntil(alertUntil);
    }

    public void removeAlert() {
	alertReason = null;
	setAlertUntil(0L);
    }

    // Bans

    /**
     * The user's ban record; it is empty (no creation time) while the user was not banned.
     */
    public CMIBanEntry getBanEntry() {
	if (banEntry == null)
	    banEntry = new CMIBanEntry(name, null, null, null, null);
	return banEntry;
    }

    /**
     * Banned now: a ban without end, or a temporary one not yet over.
     */
    public boolean isBanned() {
	return banEntry != null && banEntry.isActive();
    }

    /**
     * Bans the player (also in the server's ban list) and kicks it when online.
     *
     * @param until the end, or null for a ban without end
     */
    public void setBanned(String reason, CommandSender source, Date until) {
	if (reason == null || reason.isEmpty())
	    reason = CMILC.getIM("ban", "defaultReason");
	banEntry = new CMIBanEntry(name, reason, source == null ? null : source.getName(), System.currentTimeMillis(), until == null ? null : until.getTime());
	CMIBanRecords.addBan(this, banEntry);
	addForDelayedSave();
	Player player = getPlayer();
	if (player != null)
	    player.kickPlayer(banEntry.getBanMessage());
    }

    public void unBan() {
	banEntry = null;
	CMIBanRecords.removeBan(this);
	addForDelayedSave();
    }

    // Jail

    /**
     * In a jail cell with time left.
     */
    public boolean isJailed() {
	return jailName != null && jailedUntil > System.currentTimeMillis();
    }

    /**
     * Puts the user into a cell of the jail for the given seconds; the jail manager picks the cell
     * (the given id when free) and moves an online player there.
     */
    public boolean jail(Long seconds, CMIJail jail, Integer cellId, String reason, UUID jailer) {
	if (jail == null || seconds == null)
	    return false;
	CMIJailCell cell = plugin().getJailManager().jail(this, jail, cellId);
	if (cell == null)
	    return false;
	this.jailName = jail.getName();
	this.jailCellId = cell.getId();
	this.jailedUntil = System.currentTimeMillis() + seconds * 1000L;
	this.jailedReason = reason;
	this.jailedBy = jailer;
	return true;
    }

    /**
     * Takes the user out of jail; the jail manager frees the cell and moves an online player out.
     */
    public void unjail() {
	plugin().getJailManager().unjail(this);
	jailName = null;
	jailCellId = null;
	jailedUntil = 0L;
	jailedReason = null;
	jailedBy = null;
    }

    /**
     * The cell the user sits in, or null.
     */
    public CMIJailCell getCell() {
	if (jailName == null || jailCellId == null)
	    return null;
	CMIJail jail = plugin().getJailManager().getByName(jailName);
	return jail == null ? null : jail.getCells().get(jailCellId);
    }

    public String getJailName() {
	return jailName;
    }

    /**
     * When the jail time ends, in milliseconds.
     */
    public long getJailedUntil() {
	return jailedUntil;
    }

    /**
     * The jail time left in milliseconds.
     */
    public long getJailedForTime() {
	return Math.max(0L, jailedUntil - System.currentTimeMillis());
    }

    /**
     * Sets when the jail time ends, in milliseconds.
     */
    public void setJailedForTime(long until) {
	this.jailedUntil = until;
    }

    public String getJailedReason() {
	return jailedReason;
    }

    public void setJailedReason(String jailedReason) {
	this.jailedReason = jailedReason;
    }

    public UUID getJailedBy() {
	return jailedBy;
    }

    public boolean isCuffed() {
	return cuffed;
    }

    // Warnings

    /**
     * The warnings given to this player, oldest first.
     */
    public List<CMIPlayerWarning> getWarnings() {
	return warnings;
    }

    /**
     * The points of all warnings still in force.
     */
    public int getWarningPoints() {
	int points = 0;
	long now = System.currentTimeMillis();
	for (CMIPlayerWarning one : warnings) {
	    if (one.getCategory() == null)
		continue;
	    if (one.getCategory().getLifeTime() > 0 && one.getGivenAt() + one.getCategory().getLifeTime() < now)
		continue;
	    points += one.getCategory().getPoints();
	}
	return points;
    }

    // Saving and loading

    private static Map<String, Object> locationToMap(Location loc) {
	if (loc == null)
	    return null;
	Map<String, Object> map = new LinkedHashMap<String, Object>();
	String world = loc instanceof CMILocation ? ((CMILocation) loc).getWorldName() : loc.getWorld() == null ? null : loc.getWorld().getName();
	map.put("world", world);
	map.put("x", loc.getX());
	map.put("y", loc.getY());
	map.put("z", loc.getZ());
	map.put("yaw", loc.getYaw());
	map.put("pitch", loc.getPitch());
	return map;
    }

    private static CMILocation locationFromJson(JsonElement element) {
	if (element == null || !element.isJsonObject())
	    return null;
	JsonObject o = element.getAsJsonObject();
	if (!o.has("world") || o.get("world").isJsonNull())
	    return null;
	CMILocation loc = new CMILocation(o.get("world").getAsString(), o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble());
	loc.setYaw(o.get("yaw").getAsFloat());
	loc.setPitch(o.get("pitch").getAsFloat());
	return loc;
    }

    private static void put(Map<String, Object> map, UserTablesFields field, Object value) {
	if (value == null)
	    return;
	if (value instanceof Long && (Long) value == 0L || value instanceof Boolean && !(Boolean) value || value instanceof String && ((String) value).isEmpty())
	    return;
	if (value instanceof Map && ((Map<?, ?>) value).isEmpty() || value instanceof java.util.Collection && ((java.util.Collection<?>) value).isEmpty())
	    return;
	map.put(field.name(), value);
    }

    /**
     * The saved fields (all but UUID and name) as the text of the data column.
     */
    public String getSaveData() {
	Map<String, Object> map = new LinkedHashMap<String, Object>();
	put(map, UserTablesFields.nickname, nickName);
	put(map, UserTablesFields.FakeAccount, fakeAccount);
	put(map, UserTablesFields.LastLoginTime, lastLogin);
	put(map, UserTablesFields.LastLogoffTime, lastLogoff);
	put(map, UserTablesFields.TotalPlayTime, getTotalPlayTime(true));
	put(map, UserTablesFields.LogOutLocation, locationToMap(logOutLocation));
	put(map, UserTablesFields.DeathLocation, locationToMap(deathLoc));
	put(map, UserTablesFields.TeleportLocation, locationToMap(lastTeleportLocation));

	List<Map<String, Object>> homeList = new ArrayList<Map<String, Object>>();
	for (CmiHome home : homes.values()) {
	    Map<String, Object> h = new LinkedHashMap<String, Object>();
	    h.put("name", home.getName());
	    h.put("loc", locationToMap(home.getLoc()));
	    h.put("private", home.isPrivate());
	    if (home.getMaterial() != null)
		h.put("material", home.getMaterial().name());
	    if (home.getSlot() != null)
		h.put("slot", home.getSlot());
	    homeList.add(h);
	}
	put(map, UserTablesFields.Homes, homeList);

	List<String> ignoreList = new ArrayList<String>();
	for (UUID one : ignores)
	    ignoreList.add(one.toString());
	put(map, UserTablesFields.Ignores, ignoreList);

	List<Map<String, Object>> mailList = new ArrayList<Map<String, Object>>();
	for (PlayerMail one : mails) {
	    Map<String, Object> m = new LinkedHashMap<String, Object>();
	    m.put("sender", one.getSender());
	    m.put("time", one.getTime());
	    m.put("message", one.getMessage());
	    mailList.add(m);
	}
	put(map, UserTablesFields.Mail, mailList);

	List<Map<String, Object>> noteList = new ArrayList<Map<String, Object>>();
	for (PlayerNote one : notes) {
	    Map<String, Object> m = new LinkedHashMap<String, Object>();
	    m.put("sender", one.getSender());
	    m.put("time", one.getTime());
	    m.put("note", one.getNote());
	    noteList.add(m);
	}
	put(map, UserTablesFields.Notes, noteList);

	Map<String, Object> ipMap = new LinkedHashMap<String, Object>(ips);
	if (lastIp != null)
	    ipMap.put("last", lastIp);
	put(map, UserTablesFields.Ips, ips.isEmpty() ? null : ipMap);

	if (economyAccount != null)
	    put(map, UserTablesFields.Balance, economyAccount.serialize());
	put(map, UserTablesFields.tFly, tfly);
	put(map, UserTablesFields.tGod, tgod);
	put(map, UserTablesFields.Vanish, vanished);

	Map<String, Object> fly = new LinkedHashMap<String, Object>();
	if (flying)
	    fly.put("flying", true);
	if (wasFlying)
	    fly.put("wasFlying", true);
	if (hadAllowFlight)
	    fly.put("allowFlight", true);
	put(map, UserTablesFields.Flying, fly);
	if (flightCharge != null) {
	    put(map, UserTablesFields.flightChargeEnabled, flightCharge.isEnabled());
	    put(map, UserTablesFields.FlightCharge, flightCharge.getCharge() == 0D ? null : flightCharge.getCharge());
	}

	put(map, UserTablesFields.Muted, mutedUntil);
	put(map, UserTablesFields.MutedReason, mutedReason);
	put(map, UserTablesFields.ShadowMuted, shadowMutedUntil);
	put(map, UserTablesFields.Silence, silenceMode);
	put(map, UserTablesFields.CommandSpy, commandSpy);
	put(map, UserTablesFields.AlertUntil, alertUntil);
	put(map, UserTablesFields.AlertReason, alertReason);

	if (banEntry != null && banEntry.getCreated() != null) {
	    put(map, UserTablesFields.BanReason, banEntry.getReason());
	    put(map, UserTablesFields.BannedAt, banEntry.getCreated());
	    put(map, UserTablesFields.BannedBy, banEntry.getSource());
	    put(map, UserTablesFields.BannedUntil, banEntry.getExpiration());
	}

	if (jailName != null) {
	    put(map, UserTablesFields.Jail, jailName + ":" + jailCellId + (jailedBy == null ? "" : ":" + jailedBy));
	    put(map, UserTablesFields.JailedUntil, jailedUntil);
	    put(map, UserTablesFields.JailReason, jailedReason);
	}
	put(map, UserTablesFields.Cuffed, cuffed);
	put(map, UserTablesFields.Options, options);
	return GSON.toJson(map);
    }

    /**
     * Fills the saved fields from the text of the data column.
     */
    public void loadSaveData(String data) {
	if (data == null || data.isEmpty())
	    return;
	JsonObject o;
	try {
	    o = JsonParser.parseString(data).getAsJsonObject();
	} catch (Throwable e) {
	    plugin().consoleMessage("&cUnreadable data of user " + name + ": " + e.getMessage());
	    return;
	}
	nickName = getString(o, UserTablesFields.nickname);
	fakeAccount = getBoolean(o, UserTablesFields.FakeAccount);
	lastLogin = getLong(o, UserTablesFields.LastLoginTime);
	lastLogoff = getLong(o, UserTablesFields.LastLogoffTime);
	totalPlayTime = getLong(o, UserTablesFields.TotalPlayTime);
	logOutLocation = locationFromJson(o.get(UserTablesFields.LogOutLocation.name()));
	deathLoc = locationFromJson(o.get(UserTablesFields.DeathLocation.name()));
	lastTeleportLocation = locationFromJson(o.get(UserTablesFields.TeleportLocation.name()));

	homes.clear();
	for (JsonElement one : getArray(o, UserTablesFields.Homes)) {
	    JsonObject h = one.getAsJsonObject();
	    CMILocation loc = locationFromJson(h.get("loc"));
	    if (loc == null || !h.has("name"))
		continue;
	    String homeName = h.get("name").getAsString();
	    CmiHome home = new CmiHome(homeName, loc, h.has("private") && h.get("private").getAsBoolean());
	    if (h.has("material"))
		home.setMaterial(net.Quarilor.CMILib.Items.CMIMaterial.get(h.get("material").getAsString()));
	    if (h.has("slot"))
		home.setSlot(h.get("slot").getAsInt());
	    homes.put(homeName, home);
	}

	ignores.clear();
	for (JsonElement one : getArray(o, UserTablesFields.Ignores)) {
	    try {
		ignores.add(UUID.fromString(one.getAsString()));
	    } catch (IllegalArgumentException e) {
	    }
	}

	mails.clear();
	for (JsonElement one : getArray(o, UserTablesFields.Mail)) {
	    JsonObject m = one.getAsJsonObject();
	    mails.add(new PlayerMail(m.get("sender").getAsString(), m.get("time").getAsLong(), m.get("message").getAsString()));
	}

	notes.clear();
	for (JsonElement one : getArray(o, UserTablesFields.Notes)) {
	    JsonObject m = one.getAsJsonObject();
	    notes.add(new PlayerNote(m.get("sender").getAsString(), m.get("time").getAsLong(), m.get("note").getAsString()));
	}

	ips.clear();
	if (o.has(UserTablesFields.Ips.name()) && o.get(UserTablesFields.Ips.name()).isJsonObject()) {
	    for (Map.Entry<String, JsonElement> one : o.getAsJsonObject(UserTablesFields.Ips.name()).entrySet()) {
		if (one.getKey().equals("last"))
		    lastIp = one.getValue().getAsString();
		else
		    ips.put(one.getKey(), one.getValue().getAsInt());
	    }
	}

	String balance = getString(o, UserTablesFields.Balance);
	if (balance != null)
	    getEconomyAccount().deserialize(balance);

	tfly = getLong(o, UserTablesFields.tFly);
	tgod = getLong(o, UserTablesFields.tGod);
	vanished = getBoolean(o, UserTablesFields.Vanish);

	if (o.has(UserTablesFields.Flying.name()) && o.get(UserTablesFields.Flying.name()).isJsonObject()) {
	    JsonObject fly = o.getAsJsonObject(UserTablesFields.Flying.name());
	    flying = fly.has("flying") && fly.get("flying").getAsBoolean();
	    wasFlying = fly.has("wasFlying") && fly.get("wasFlying").getAsBoolean();
	    hadAllowFlight = fly.has("allowFlight") && fly.get("allowFlight").getAsBoolean();
	}
	if (o.has(UserTablesFields.flightChargeEnabled.name()) || o.has(UserTablesFields.FlightCharge.name())) {
	    getFlightCharge().setEnabled(getBoolean(o, UserTablesFields.flightChargeEnabled));
	    if (o.has(UserTablesFields.FlightCharge.name()))
		getFlightCharge().setCharge(o.get(UserTablesFields.FlightCharge.name()).getAsDouble());
	}

	mutedUntil = getLong(o, UserTablesFields.Muted);
	mutedReason = getString(o, UserTablesFields.MutedReason);
	shadowMutedUntil = getLong(o, UserTablesFields.ShadowMuted);
	silenceMode = getBoolean(o, UserTablesFields.Silence);
	commandSpy = getBoolean(o, UserTablesFields.CommandSpy);
	alertUntil = getLong(o, UserTablesFields.AlertUntil);
	alertReason = getString(o, UserTablesFields.AlertReason);

	banEntry = null;
	if (o.has(UserTablesFields.BannedAt.name()) || o.has(UserTablesFields.BanReason.name())) {
	    Long until = o.has(UserTablesFields.BannedUntil.name()) ? getLong(o, UserTablesFields.BannedUntil) : null;
	    Long at = o.has(UserTablesFields.BannedAt.name()) ? getLong(o, UserTablesFields.BannedAt) : null;
	    banEntry = new CMIBanEntry(name, getString(o, UserTablesFields.BanReason), getString(o, UserTablesFields.BannedBy), at, until);
	}

	String jail = getString(o, UserTablesFields.Jail);
	if (jail != null) {
	    String[] split = jail.split(":");
	    jailName = split[0];
	    try {
		jailCellId = split.length > 1 && !split[1].equals("null") ? Integer.valueOf(split[1]) : null;
	    } catch (NumberFormatException e) {
		jailCellId = null;
	    }
	    try {
		jailedBy = split.length > 2 ? UUID.fromString(split[2]) : null;
	    } catch (IllegalArgumentException e) {
		jailedBy = null;
	    }
	    jailedUntil = getLong(o, UserTablesFields.JailedUntil);
	    jailedReason = getString(o, UserTablesFields.JailReason);
	}
	cuffed = getBoolean(o, UserTablesFields.Cuffed);

	options.clear();
	if (o.has(UserTablesFields.Options.name()) && o.get(UserTablesFields.Options.name()).isJsonObject()) {
	    for (Map.Entry<String, JsonElement> one : o.getAsJsonObject(UserTablesFields.Options.name()).entrySet())
		options.put(one.getKey(), one.getValue().getAsBoolean());
	}
    }

    private static String getString(JsonObject o, UserTablesFields field) {
	JsonElement e = o.get(field.name());
	return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long getLong(JsonObject o, UserTablesFields field) {
	JsonElement e = o.get(field.name());
	return e == null || e.isJsonNull() ? 0L : e.getAsLong();
    }

    private static boolean getBoolean(JsonObject o, UserTablesFields field) {
	JsonElement e = o.get(field.name());
	return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static List<JsonElement> getArray(JsonObject o, UserTablesFields field) {
	JsonElement e = o.get(field.name());
	if (e == null || !e.isJsonArray())
	    return Collections.emptyList();
	List<JsonElement> list = new ArrayList<JsonElement>();
	for (JsonElement one : (JsonArray) e)
	    list.add(one);
	return list;
    }

    @Override
    public String toString() {
	return "CMIUser{" + name + ", " + uuid + "}";
    }
}
