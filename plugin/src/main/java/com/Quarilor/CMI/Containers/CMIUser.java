package com.Quarilor.CMI.Containers;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.ChatFormat.CMIChatRoom;
import com.Quarilor.CMI.Modules.DataBase.DBDAO.UserTablesFields;
import com.Quarilor.CMI.Modules.DeathMessages.damageInformation;
import com.Quarilor.CMI.Modules.Economy.CMIEconomyAccount;
import com.Quarilor.CMI.Modules.Homes.CmiHome;
import com.Quarilor.CMI.Modules.Jail.CMIJail;
import com.Quarilor.CMI.Modules.Jail.CMIJailCell;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;
import com.Quarilor.CMI.Modules.PlayerOptions.PlayerOption;
import com.Quarilor.CMI.Modules.SpawnerCharge.CMIPlayerCharge;
import com.Quarilor.CMI.Modules.Statistics.StatsManager;
import com.Quarilor.CMI.Modules.Vanish.CMIVanish;
import com.Quarilor.CMI.Modules.Vanish.VanishAction;
import com.Quarilor.CMI.Modules.Vanish.VanishActionState;
import com.Quarilor.CMI.Modules.Vanish.VanishActionStateInt;
import com.Quarilor.CMI.Modules.Warnings.CMIPlayerWarning;
import com.Quarilor.CMI.Modules.Warnings.CMIWarningCategory;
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
    /** Whether the player pushes and is pushed by others; null when never set (collidable). */
    private Boolean collision;

    private boolean flying = false;
    private boolean wasFlying = false;
    private boolean hadAllowFlight = false;
    private CMIFlightCharge flightCharge;
    private CMIPlayerCharge pCharge;

    private long mutedUntil = 0L;
    private String mutedReason;
    private long shadowMutedUntil = 0L;
    private boolean silenceMode = false;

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
    private final List<String> lockedIps = new ArrayList<String>();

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

    /** A user of a player the server knows (online or not), under its last known name and last-played time. */
    public CMIUser(OfflinePlayer player) {
	this(player.getUniqueId());
	this.name = player.getName();
	this.lastLogoff = player.getLastPlayed();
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

    public static CMIUser getUser(OfflinePlayer player) {
	return plugin().getPlayerManager().getUser(player);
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
	return user == null ? null : user.getPlayer(false);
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
	    Player player = getPlayer(false);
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
     * The online player, or else the offline one loaded from its saved data; null when neither.
     */
    public Player getPlayer() {
	return getPlayer(true);
    }

    /**
     * @param loadOffline whether an offline player is loaded from its saved data (else only the online one)
     */
    public Player getPlayer(boolean loadOffline) {
	Player player = Bukkit.getPlayer(uuid);
	if (player != null || !loadOffline)
	    return player;
	return plugin().getNMS() == null ? null : plugin().getNMS().getPlayer(this);
    }

    public OfflinePlayer getOfflinePlayer() {
	Player player = getPlayer(false);
	if (player != null)
	    return player;
	return Bukkit.getOfflinePlayer(uuid);
    }

    public boolean isOnline() {
	Player player = getPlayer(false);
	return player != null && player.isOnline();
    }

    public boolean hasPermission(CMIPerm perm) {
	Player player = getPlayer(false);
	return player != null && perm.hasPermission(player);
    }

    // Names shown

    public String getNickName() {
	return nickName;
    }

    /**
     * The chance in percent that a creature of the kind this player kills drops its head; the
     * same as the base chance, as no personal bonus is set up.
     */
    public double getEntityHeadDropChance(org.bukkit.entity.EntityType type, boolean withBonus) {
	return CMI.getInstance().getPlayerCombatManager().getEntityDropHeadPercentage(type);
    }

    /**
     * The name of the player whose skin this player wears, or null for the own skin.
     */
    public String getSkin() {
	return skin;
    }

    /** Sets the name of the player whose skin this player wears (null: the own skin). */
    public void setSkin(String skin) {
	this.skin = skin;
    }

    /** Whether shift and right click on a sign opens it for editing. */
    public boolean isShiftEditEnabled() {
	return getOptionState(PlayerOption.shiftSignEdit);
    }

    public void setShiftEditEnabled(boolean state) {
	setOptionState(PlayerOption.shiftSignEdit, state);
    }

    /**
     * The boss bar compass state the togglecompass command keeps: true while the player has the
     * compass hidden (the bossBarCompass option off); the compass listener skips those.
     */
    public boolean isToggledOffBBCompass() {
	return !getOptionState(PlayerOption.bossBarCompass);
    }

    public void setToggledOffBBCompass(boolean state) {
	options.put(PlayerOption.bossBarCompass.name(), !state);
	if (state)
	    com.Quarilor.CMI.AllListeners.BossBarCompassListener.compassToggle.add(uuid);
	else
	    com.Quarilor.CMI.AllListeners.BossBarCompassListener.compassToggle.remove(uuid);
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
     * Puts the display name on the online player (the tab list name is the tab list's).
     */
    public void updateDisplayName() {
	updateDisplayName(false);
    }

    /**
     * Puts the display name on the online player.
     *
     * @param tabList whether the tab list name follows it
     */
    public void updateDisplayName(boolean tabList) {
	Player player = getPlayer(false);
	if (player == null)
	    return;
	String display = getDisplayName(true);
	player.setDisplayName(display);
	if (tabList)
	    player.setPlayerListName(display);
    }

    /**
     * Shows the display name again on the player: display name and tab list name, and the name
     * plate (prefix, suffix, name colour or else glow colour) through a scoreboard team of its
     * own, unless team management is off.
     */
    public void reapplyNamePlate() {
	updateDisplayName(true);
	Player player = getPlayer(false);
	if (player != null && collision != null)
	    player.setCollidable(collision);
	if (player == null || com.Quarilor.CMI.Config.DisableTeamManagement || Bukkit.getScoreboardManager() == null)
	    return;
	org.bukkit.scoreboard.Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
	String teamName = "CMINP" + player.getName();
	org.bukkit.scoreboard.Team team = board.getTeam(teamName);
	org.bukkit.ChatColor color = namePlateNameColor != null ? namePlateNameColor : glow;
	if (namePlatePrefix == null && namePlateSuffix == null && color == null) {
	    if (team != null)
		team.unregister();
	    return;
	}
	if (team == null)
	    team = board.registerNewTeam(teamName);
	if (!team.hasEntry(player.getName()))
	    team.addEntry(player.getName());
	team.setPrefix(CMIChatColor.translate(namePlatePrefix == null ? "" : namePlatePrefix) + (color == null ? "" : color.toString()));
	team.setSuffix(CMIChatColor.translate(namePlateSuffix == null ? "" : namePlateSuffix));
    }

    public boolean isCollidable() {
	return collision == null || collision;
    }

    /**
     * Sets whether the player collides with others; it takes effect when the name plate is
     * reapplied.
     */
    public void setCollision(Boolean state) {
	collision = state;
	addForDelayedSave();
    }

    // Name plate and glow

    private String namePlatePrefix;
    private String namePlateSuffix;
    private org.bukkit.ChatColor namePlateNameColor;
    private org.bukkit.ChatColor glow;

    public String getNamePlatePrefix() {
	return namePlatePrefix;
    }

    public void setNamePlatePrefix(String prefix) {
	namePlatePrefix = prefix == null || prefix.isEmpty() ? null : prefix;
	addForDelayedSave();
    }

    public String getNamePlateSuffix() {
	return namePlateSuffix;
    }

    public void setNamePlateSuffix(String suffix) {
	namePlateSuffix = suffix == null || suffix.isEmpty() ? null : suffix;
	addForDelayedSave();
    }

    /**
     * The colour of the name on the name plate, or null.
     */
    public org.bukkit.ChatColor getNamePlateNameColor() {
	return namePlateNameColor;
    }

    public void setNamePlateNameColor(org.bukkit.ChatColor color) {
	namePlateNameColor = color;
	addForDelayedSave();
    }

    /**
     * The colour of the glow outline (the name plate colour when no name colour is set), or null.
     */
    public org.bukkit.ChatColor getGlow() {
	return glow;
    }

    /**
     * Sets the glow colour and shows it on the name plate.
     */
    public void setGlow(org.bukkit.ChatColor color, boolean save) {
	glow = color;
	reapplyNamePlate();
	if (save)
	    addForDelayedSave();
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
	Player player = getPlayer(false);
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
	Player player = getPlayer(false);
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
	Player player = getPlayer(false);
	return player == null ? null : CMIDirection.getFromYaw(player.getLocation().getYaw());
    }

    /**
     * The compass heading the player looks towards, 0 to 360 degrees with 0 being south, or 0 when
     * offline.
     */
    public double getLookDirectionInDegrees() {
	Player player = getPlayer(false);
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
	Player player = getPlayer(false);
	return player == null ? null : player.getInventory().getItemInMainHand();
    }

    public ItemStack getItemInOffHand() {
	Player player = getPlayer(false);
	return player == null ? null : player.getInventory().getItemInOffHand();
    }

    /**
     * Puts the item in the player's main hand.
     */
    public void setItemInHand(ItemStack item) {
	Player player = getPlayer(false);
	if (player != null)
	    player.getInventory().setItemInMainHand(item);
    }

    public int getLevel() {
	Player player = getPlayer();
	return player == null ? 0 : player.getLevel();
    }

    /**
     * All experience the player has (see getTotalExp), which takeExp takes from.
     */
    public int getExp() {
	return (int) getTotalExp();
    }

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
     * The experience still needed to reach the next level.
     */
    public long getMissingExp() {
	Player player = getPlayer();
	if (player == null)
	    return 0L;
	return CMIExperience.getExpToNextLevel(player.getLevel()) - getExpForCurrentLevel();
    }

    /**
     * The online player's value of the statistic as the server counts it (TRAVEL: every distance
     * together); 0 when offline or when it is counted per block, item or entity.
     */
    public long getStatistic(StatsManager.CMIStatistic stat) {
	Player player = getPlayer(false);
	if (player == null || stat == null)
	    return 0L;
	Long value = plugin().getStatsManager().getValue(player, stat, "none");
	return value == null ? 0L : value;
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
	Player player = includeSession && sessionStart > 0 ? getPlayer(false) : null;
	if (player != null)
	    totalPlayTime = playTimeCounter(player);
	return totalPlayTime;
    }

    /**
     * The server's count of the online player's play time in milliseconds: its play time
     * statistic, or (when play time is not taken from it) the ticks the player entity lived.
     */
    private static long playTimeCounter(Player player) {
	if (plugin().getConfigManager().PlayTimeFromStats)
	    return player.getStatistic(Statistic.PLAY_ONE_MINUTE) * 50L;
	return player.getTicksLived() * 50L;
    }

    private com.Quarilor.CMI.Modules.PlayTime.CMIPlayTime cmiPlayTime;
    private com.Quarilor.CMI.Modules.Statistics.CMIPlayerStats stats;

    /** The user's play time by day and hour. */
    public com.Quarilor.CMI.Modules.PlayTime.CMIPlayTime getCMIPlayTime() {
	if (cmiPlayTime == null)
	    cmiPlayTime = new com.Quarilor.CMI.Modules.PlayTime.CMIPlayTime(this);
	return cmiPlayTime;
    }

    /** The user's statistics, as last read from the online player. */
    public com.Quarilor.CMI.Modules.Statistics.CMIPlayerStats getStats() {
	if (stats == null)
	    stats = new com.Quarilor.CMI.Modules.Statistics.CMIPlayerStats(this);
	return stats;
    }

    /** Reads the online player's statistics again. */
    public void recheckStats() {
	getStats().recheck();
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
	if (!plugin().getConfigManager().PlayTimeFromStats && totalPlayTime > 0)
	    player.setTicksLived((int) Math.max(1L, Math.min(Integer.MAX_VALUE, totalPlayTime / 50L)));
	getCMIPlayTime().start();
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
	    totalPlayTime = playTimeCounter(player);
	getCMIPlayTime().stop();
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

    /**
     * The balance as players see it; with shorts, large amounts are cut down, as 1.5k or 2.3m.
     */
    public String getFormatedBalance(boolean shorts) {
	return plugin().getEconomyManager().format(getBalance(), shorts);
    }

    /**
     * Turns payments from other players off (true) or on (the acceptingMoney option).
     */
    public void setNoPayToggled(boolean toggled) {
	setOptionState(PlayerOption.acceptingMoney, !toggled);
    }

    /**
     * Sends the online player's inventory to its client again.
     */
    public void updateInventory() {
	Player player = getPlayer(false);
	if (player != null)
	    player.updateInventory();
    }

    /**
     * Whether the sender is this user's player.
     */
    public boolean isSame(CommandSender sender) {
	return sender instanceof Player && ((Player) sender).getUniqueId().equals(uuid);
    }

    // Rank and votes

    /** The name of the user's rank; null for the default rank. */
    private String rankName;
    private int votifierVotes = 0;

    /**
     * The user's rank: the one set, or the default rank when none is set (or the one set is gone).
     */
    public com.Quarilor.CMI.Modules.Ranks.CMIRank getRank() {
	com.Quarilor.CMI.Modules.Ranks.CMIRank rank = plugin().getRankManager().getRank(rankName);
	return rank != null ? rank : plugin().getRankManager().getDefaultRank();
    }

    /**
     * Sets the user's rank; the user is saved shortly.
     */
    public void setRank(com.Quarilor.CMI.Modules.Ranks.CMIRank rank) {
	rankName = rank == null ? null : rank.getName();
	addForDelayedSave();
    }

    /**
     * Checks the user's rank again: a rank that no longer exists falls back to the default one,
     * and with permission checks a rank given by permission replaces it.
     */
    public void recalculateRank() {
	com.Quarilor.CMI.Modules.Ranks.RankManager rm = plugin().getRankManager();
	if (rankName != null && rm.getRank(rankName) == null)
	    rankName = null;
	com.Quarilor.CMI.Modules.Ranks.CMIRank byPermission = rm.getRankByPermission(this);
	if (byPermission != null && !byPermission.equals(getRank()))
	    setRank(byPermission);
    }

    /** Play time rewards: repeating ones with the play time of their last payment, one-time ones taken. */
    private java.util.HashMap<com.Quarilor.CMI.Modules.PlayTimeRewards.PTRRepeat, Long> repeatableRewards;
    private Set<com.Quarilor.CMI.Modules.PlayTimeRewards.PTROneTime> oneTimeRewards;
    /** Saved reward entries whose rewards were not known yet when read (kept as they were). */
    private final Map<String, Long> savedRepeatable = new LinkedHashMap<String, Long>();
    private final Set<String> savedOneTime = new LinkedHashSet<String>();

    /**
     * The repeating play time rewards with the play time (milliseconds) they were last paid for.
     */
    public java.util.HashMap<com.Quarilor.CMI.Modules.PlayTimeRewards.PTRRepeat, Long> getRepeatableRewards() {
	if (repeatableRewards == null)
	    repeatableRewards = new java.util.HashMap<>();
	for (java.util.Iterator<Map.Entry<String, Long>> it = savedRepeatable.entrySet().iterator(); it.hasNext();) {
	    Map.Entry<String, Long> one = it.next();
	    com.Quarilor.CMI.Modules.PlayTimeRewards.PTRRepeat reward = plugin().getPlayTimeRewardManager().getRepeatingRewardByName(one.getKey());
	    if (reward == null)
		continue;
	    repeatableRewards.putIfAbsent(reward, one.getValue());
	    it.remove();
	}
	return repeatableRewards;
    }

    /** The one-time play time rewards the user got. */
    public Set<com.Quarilor.CMI.Modules.PlayTimeRewards.PTROneTime> getOneTimeRewards() {
	if (oneTimeRewards == null)
	    oneTimeRewards = new LinkedHashSet<>();
	for (java.util.Iterator<String> it = savedOneTime.iterator(); it.hasNext();) {
	    com.Quarilor.CMI.Modules.PlayTimeRewards.PTROneTime reward = plugin().getPlayTimeRewardManager().getOneTimeRewardByName(it.next());
	    if (reward == null)
		continue;
	    oneTimeRewards.add(reward);
	    it.remove();
	}
	return oneTimeRewards;
    }

    private Map<String, Object> rewardsToMap() {
	Map<String, Long> repeat = new LinkedHashMap<String, Long>(savedRepeatable);
	if (repeatableRewards != null)
	    for (Map.Entry<com.Quarilor.CMI.Modules.PlayTimeRewards.PTRRepeat, Long> one : repeatableRewards.entrySet())
		repeat.put(one.getKey().getName(), one.getValue());
	List<String> once = new ArrayList<String>(savedOneTime);
	if (oneTimeRewards != null)
	    for (com.Quarilor.CMI.Modules.PlayTimeRewards.PTROneTime one : oneTimeRewards)
		once.add(one.getName());
	Map<String, Object> map = new LinkedHashMap<String, Object>();
	if (!repeat.isEmpty())
	    map.put("Repeatable", repeat);
	if (!once.isEmpty())
	    map.put("OneTime", once);
	return map;
    }

    /** Items offered to this user, by the donor's id; kept until accepted or the server stops. */
    private final Map<UUID, CMIItemDonations> pendingDonations = new java.util.concurrent.ConcurrentHashMap<UUID, CMIItemDonations>();

    public Map<UUID, CMIItemDonations> getPendingDonations() {
	return pendingDonations;
    }

    /** Keeps the offer (replacing an earlier one of the same donor). */
    public void addItemDonationFrom(CMIItemDonations offer) {
	if (offer != null && offer.getDonor() != null)
	    pendingDonations.put(offer.getDonor(), offer);
    }

    /** Votes the user made. */
    public int getVotifierVotes() {
	return votifierVotes;
    }

    public void setVotifierVotes(int votes) {
	votifierVotes = Math.max(0, votes);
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
	Player player = getPlayer(false);
	if (player != null && player.getAddress() != null && player.getAddress().getAddress() != null)
	    return player.getAddress().getAddress().getHostAddress();
	return lastIp;
    }

    // Kits
    private final LinkedHashMap<String, CMIKitUsage> kitUsages = new LinkedHashMap<String, CMIKitUsage>();

    /** The player's use of each kit taken, by the kit's config name. */
    public java.util.Collection<CMIKitUsage> getKitsUsages() {
	return kitUsages.values();
    }

    /** When the kit was last taken; null when never (-1 for a kit taken once). */
    public Long getKitTime(com.Quarilor.CMI.Modules.Kits.Kit kit) {
	CMIKitUsage u = kitUsages.get(kit.getConfigName().toLowerCase());
	return u == null ? null : u.getLastUsed();
    }

    /**
     * Records a take of the kit at that time. A time later than the last one counts a use; an
     * earlier one (a cooldown reset) only moves the time back. Loading marks nothing for saving.
     */
    public void addKit(com.Quarilor.CMI.Modules.Kits.Kit kit, Long time, boolean loading) {
	String key = kit.getConfigName().toLowerCase();
	CMIKitUsage u = kitUsages.get(key);
	if (u == null) {
	    u = new CMIKitUsage(kit, time, 0);
	    kitUsages.put(key, u);
	    if (!loading)
		u.setUsedTimes(1);
	} else {
	    if (!loading && (u.getLastUsed() == null || time == null || time == -1L || time > u.getLastUsed()))
		u.setUsedTimes(u.getUsedTimes() + 1);
	    u.setLastUsed(time);
	}
	if (!loading)
	    addForDelayedSave();
    }

    /** Milliseconds left before the kit can be taken again; 0 when it can be now. */
    public long getKitUseTimeIn(com.Quarilor.CMI.Modules.Kits.Kit kit) {
	Long last = getKitTime(kit);
	if (last == null || last < 0 || kit.getDelay() <= 0)
	    return 0L;
	return Math.max(0L, last + kit.getDelay() * 1000L - System.currentTimeMillis());
    }

    /** How many times the kit was taken. */
    public int getKitUseTimes(com.Quarilor.CMI.Modules.Kits.Kit kit) {
	CMIKitUsage u = kitUsages.get(kit.getConfigName().toLowerCase());
	return u == null ? 0 : u.getUsedTimes();
    }

    /** Takes left of a limited kit; 0 for a kit taken once already; -1 for no limit. */
    public int getLeftKitUseTimes(com.Quarilor.CMI.Modules.Kits.Kit kit) {
	if (kit.getDelay() < 0 && getKitTime(kit) != null)
	    return 0;
	if (!kit.isLimitedUse())
	    return -1;
	return Math.max(0, kit.getMaxUsages() - getKitUseTimes(kit));
    }

    /** Sets the kit's use count back to 0. */
    public void resetKitUseTimes(com.Quarilor.CMI.Modules.Kits.Kit kit) {
	CMIKitUsage u = kitUsages.get(kit.getConfigName().toLowerCase());
	if (u == null)
	    return;
	u.setUsedTimes(0);
	addForDelayedSave();
    }

    /** Takes that much experience from the online player (not below 0). */
    public void takeExp(int amount) {
	Player player = getPlayer(false);
	if (player == null)
	    return;
	long left = Math.max(0L, getTotalExp() - amount);
	int level = 0;
	while (CMIExperience.getTotalExpToLevel(level + 1) <= left)
	    level++;
	player.setLevel(level);
	player.setExp((float) (left - CMIExperience.getTotalExpToLevel(level)) / CMIExperience.getExpToNextLevel(level));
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
    /** The names of the player's homes, in the order they were set. */
    public List<String> getHomesList() {
	return new ArrayList<String>(homes.keySet());
    }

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
	Player player = getPlayer(false);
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
	Player player = getPlayer(false);
	return player != null ? player.isFlying() : flying;
    }

    /**
     * Flight state for the next join of an offline player; applied to an online one at once.
     */
    public void setFlying(Boolean flying) {
	this.flying = flying != null && flying;
	Player player = getPlayer(false);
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
     * Whether the user is shown the commands other players use (the cmdSpy option).
     */
    public boolean isCommandSpy() {
	return getOptionState(PlayerOption.cmdSpy);
    }

    public void setCommandSpy(boolean commandSpy, boolean save) {
	options.put(PlayerOption.cmdSpy.name(), commandSpy);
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
     * Takes the boss bar message of that name off the player's screen, when shown.
     */
    public void removeBossBar(String name) {
	com.Quarilor.CMI.Modules.BossBar.BossBarInfo bar = getBossBar(name);
	if (bar != null)
	    bar.remove();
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
	Player player = getPlayer(false);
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

    public Long getAlertUntil() {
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
	Player player = getPlayer(false);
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

    /**
     * Cuffs (or frees) the player: a cuffed player can't move, chat or use most commands.
     */
    public void setCuffed(boolean cuffed) {
	this.cuffed = cuffed;
	addForDelayedSave();
    }

    // Locked addresses

    /**
     * The addresses the player may log in from; empty for any.
     */
    public List<String> getLockedIps() {
	return lockedIps;
    }

    public void addLockedIps(String ip) {
	if (ip != null && !lockedIps.contains(ip))
	    lockedIps.add(ip);
	addForDelayedSave();
    }

    /**
     * False when the address was not in the list.
     */
    public boolean removeLockedIps(String ip) {
	boolean removed = lockedIps.remove(ip);
	if (removed)
	    addForDelayedSave();
	return removed;
    }

    // Warnings

    /**
     * The warnings given to this player, oldest first.
     */
    public List<CMIPlayerWarning> getWarnings() {
	return warnings;
    }

    public void addWarning(CMIPlayerWarning warning) {
	if (warning != null)
	    warnings.add(warning);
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

	Map<String, Object> kitMap = new LinkedHashMap<String, Object>();
	for (CMIKitUsage one : kitUsages.values()) {
	    Map<String, Object> k = new LinkedHashMap<String, Object>();
	    if (one.getLastUsed() != null)
		k.put("time", one.getLastUsed());
	    k.put("used", one.getUsedTimes());
	    kitMap.put(one.getKit().getConfigName(), k);
	}
	put(map, UserTablesFields.Kits, kitMap);

	// Running command cool downs, as "start:period" in milliseconds
	Map<String, Object> cooldownMap = new LinkedHashMap<String, Object>();
	for (Map.Entry<String, com.Quarilor.CMI.Modules.CmdCooldown.CmdCooldown.CMICooldown> one : getCommandCooldowns().getList().entrySet())
	    if (one.getValue().getDelta() > 0)
		cooldownMap.put(one.getKey(), one.getValue().getInitialized() + ":" + one.getValue().getTimePeriod());
	put(map, UserTablesFields.Cooldowns, cooldownMap);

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

	List<Map<String, Object>> warningList = new ArrayList<Map<String, Object>>();
	for (CMIPlayerWarning one : warnings) {
	    Map<String, Object> m = new LinkedHashMap<String, Object>();
	    if (one.getCategory() != null)
		m.put("category", one.getCategory().getName());
	    if (one.getGivenBy() != null)
		m.put("by", one.getGivenBy());
	    m.put("at", one.getGivenAt());
	    if (one.getReason() != null)
		m.put("reason", one.getReason());
	    warningList.add(m);
	}
	put(map, UserTablesFields.Warnings, warningList.isEmpty() ? null : warningList);
	put(map, UserTablesFields.LockedIps, lockedIps.isEmpty() ? null : new ArrayList<String>(lockedIps));

	Map<String, Object> ipMap = new LinkedHashMap<String, Object>(ips);
	if (lastIp != null)
	    ipMap.put("last", lastIp);
	put(map, UserTablesFields.Ips, ips.isEmpty() ? null : ipMap);

	if (economyAccount != null)
	    put(map, UserTablesFields.Balance, economyAccount.serialize());
	put(map, UserTablesFields.tFly, tfly);
	put(map, UserTablesFields.tGod, tgod);
	// Vanish: the vanished flag and the vanish settings that differ from their defaults
	Map<String, Object> vanishMap = new LinkedHashMap<String, Object>();
	if (vanished)
	    vanishMap.put(VanishAction.isVanished.name(), true);
	if (vanish != null) {
	    for (VanishAction one : VanishAction.values()) {
		if (one == VanishAction.isVanished)
		    continue;
		VanishActionState state = vanish.getState(one);
		VanishActionState def = one.getDefaultState();
		if (state instanceof VanishActionStateInt && ((VanishActionStateInt) state).getValue() != ((VanishActionStateInt) def).getValue())
		    vanishMap.put(one.name(), ((VanishActionStateInt) state).getValue());
		else if (!(state instanceof VanishActionStateInt) && state.is() != def.is())
		    vanishMap.put(one.name(), state.is());
	    }
	}
	put(map, UserTablesFields.Vanish, vanishMap);

	Map<String, Object> fly = new LinkedHashMap<String, Object>();
	if (flying)
	    fly.put("flying", true);
	if (wasFlying)
	    fly.put("wasFlying", true);
	if (hadAllowFlight)
	    fly.put("allowFlight", true);
	put(map, UserTablesFields.Flying, fly);
	if (pCharge != null)
	    put(map, UserTablesFields.Charges, pCharge.serialize());
	if (flightCharge != null) {
	    put(map, UserTablesFields.flightChargeEnabled, flightCharge.isEnabled());
	    put(map, UserTablesFields.FlightCharge, flightCharge.getCharge() == 0D ? null : flightCharge.getCharge());
	    Map<String, Object> recharge = new LinkedHashMap<String, Object>();
	    if (flightCharge.isAutoRecharge())
		recharge.put("on", true);
	    if (flightCharge.isMoneyAutoRecharge())
		recharge.put("money", true);
	    if (flightCharge.isExpAutoRecharge())
		recharge.put("exp", true);
	    put(map, UserTablesFields.AFRecharge, recharge.isEmpty() ? null : recharge);
	}

	put(map, UserTablesFields.Muted, mutedUntil);
	put(map, UserTablesFields.MutedReason, mutedReason);
	put(map, UserTablesFields.ShadowMuted, shadowMutedUntil);
	put(map, UserTablesFields.Silence, silenceMode);
	put(map, UserTablesFields.CommandSpy, isCommandSpy());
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
	put(map, UserTablesFields.NamePrefix, namePlatePrefix);
	put(map, UserTablesFields.NameSuffix, namePlateSuffix);
	put(map, UserTablesFields.NameColor, namePlateNameColor == null ? null : namePlateNameColor.name());
	put(map, UserTablesFields.Glow, glow == null ? null : glow.name());
	put(map, UserTablesFields.Collision, collision == null ? null : collision.toString());
	put(map, UserTablesFields.Options, options);
	put(map, UserTablesFields.ChatColor, chatMessageFormat == null ? null : chatMessageFormat.serialize());
	put(map, UserTablesFields.Rank, rankName);
	put(map, UserTablesFields.Skin, skin);
	if (cmiPlayTime != null)
	    put(map, UserTablesFields.PlaytimeOptimized, cmiPlayTime.serialize());
	put(map, UserTablesFields.Votifier, votifierVotes == 0 ? null : votifierVotes);
	put(map, UserTablesFields.PlayTimeRewards, rewardsToMap());
	Map<String, String> metaMap = new LinkedHashMap<String, String>();
	for (Map.Entry<String, com.Quarilor.CMI.Modules.PlayerMeta.PlayerMeta.metaValues> one : getMeta().getMap().entrySet())
	    metaMap.put(one.getKey(), one.getValue().getValue());
	put(map, UserTablesFields.UserMeta, metaMap);
	if (playerTime >= 0)
	    map.put(UserTablesFields.pTime.name(), playerTime);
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

	kitUsages.clear();
	if (o.has(UserTablesFields.Kits.name()) && o.get(UserTablesFields.Kits.name()).isJsonObject()) {
	    for (Map.Entry<String, JsonElement> one : o.getAsJsonObject(UserTablesFields.Kits.name()).entrySet()) {
		com.Quarilor.CMI.Modules.Kits.Kit kit = plugin().getKitsManager().getKit(one.getKey());
		if (kit == null)
		    continue;
		JsonObject k = one.getValue().getAsJsonObject();
		kitUsages.put(kit.getConfigName().toLowerCase(), new CMIKitUsage(kit, k.has("time") ? k.get("time").getAsLong() : null, k.has("used") ? k.get("used").getAsInt() : 0));
	    }
	}

	getCommandCooldowns().getList().clear();
	if (o.has(UserTablesFields.Cooldowns.name()) && o.get(UserTablesFields.Cooldowns.name()).isJsonObject()) {
	    for (Map.Entry<String, JsonElement> one : o.getAsJsonObject(UserTablesFields.Cooldowns.name()).entrySet()) {
		String[] time = one.getValue().getAsString().split(":");
		getCommandCooldowns().addCooldown(one.getKey(), Long.valueOf(time[0]), Long.valueOf(time[1]));
	    }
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

	warnings.clear();
	for (JsonElement one : getArray(o, UserTablesFields.Warnings)) {
	    JsonObject w = one.getAsJsonObject();
	    String category = w.has("category") ? w.get("category").getAsString() : null;
	    CMIWarningCategory cat = plugin().getWarningManager().getCategory(category);
	    if (cat == null)
		cat = plugin().getWarningManager().getDefaultCategory();
	    warnings.add(new CMIPlayerWarning(cat, w.has("by") ? w.get("by").getAsString() : null, w.has("at") ? w.get("at").getAsLong() : 0L,
		w.has("reason") ? w.get("reason").getAsString() : null));
	}

	lockedIps.clear();
	for (JsonElement one : getArray(o, UserTablesFields.LockedIps))
	    lockedIps.add(one.getAsString());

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
	vanished = false;
	JsonElement vanishData = o.get(UserTablesFields.Vanish.name());
	if (vanishData != null && vanishData.isJsonPrimitive())
	    vanished = vanishData.getAsBoolean();
	else if (vanishData != null && vanishData.isJsonObject()) {
	    for (Map.Entry<String, JsonElement> one : vanishData.getAsJsonObject().entrySet()) {
		VanishAction action = VanishAction.get(one.getKey());
		if (action == VanishAction.isVanished)
		    vanished = one.getValue().getAsBoolean();
		else if (action != null && action.isNumber())
		    getVanish().set(action, one.getValue().getAsInt());
		else if (action != null)
		    getVanish().set(action, one.getValue().getAsBoolean());
	    }
	}
	// The vanish list knows vanished players while they are offline too
	if (vanished)
	    plugin().getVanishManager().getAllVanished().add(uuid);
	String collides = getString(o, UserTablesFields.Collision);
	collision = collides == null ? null : Boolean.valueOf(collides);

	if (o.has(UserTablesFields.Flying.name()) && o.get(UserTablesFields.Flying.name()).isJsonObject()) {
	    JsonObject fly = o.getAsJsonObject(UserTablesFields.Flying.name());
	    flying = fly.has("flying") && fly.get("flying").getAsBoolean();
	    wasFlying = fly.has("wasFlying") && fly.get("wasFlying").getAsBoolean();
	    hadAllowFlight = fly.has("allowFlight") && fly.get("allowFlight").getAsBoolean();
	}
	String charges = getString(o, UserTablesFields.Charges);
	if (charges != null)
	    getPCharge().deserialize(charges);
	if (o.has(UserTablesFields.flightChargeEnabled.name()) || o.has(UserTablesFields.FlightCharge.name())) {
	    getFlightCharge().setEnabled(getBoolean(o, UserTablesFields.flightChargeEnabled));
	    if (o.has(UserTablesFields.FlightCharge.name()))
		getFlightCharge().setCharge(o.get(UserTablesFields.FlightCharge.name()).getAsDouble());
	}
	if (o.has(UserTablesFields.AFRecharge.name()) && o.get(UserTablesFields.AFRecharge.name()).isJsonObject()) {
	    JsonObject r = o.getAsJsonObject(UserTablesFields.AFRecharge.name());
	    getFlightCharge().setAutoRecharge(r.has("on") && r.get("on").getAsBoolean());
	    getFlightCharge().setAutoMoneyRecharge(r.has("money") && r.get("money").getAsBoolean());
	    getFlightCharge().setAutoExpRecharge(r.has("exp") && r.get("exp").getAsBoolean());
	}

	mutedUntil = getLong(o, UserTablesFields.Muted);
	mutedReason = getString(o, UserTablesFields.MutedReason);
	shadowMutedUntil = getLong(o, UserTablesFields.ShadowMuted);
	silenceMode = getBoolean(o, UserTablesFields.Silence);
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
	namePlatePrefix = getString(o, UserTablesFields.NamePrefix);
	namePlateSuffix = getString(o, UserTablesFields.NameSuffix);
	namePlateNameColor = chatColor(getString(o, UserTablesFields.NameColor));
	glow = chatColor(getString(o, UserTablesFields.Glow));

	options.clear();
	if (o.has(UserTablesFields.Options.name()) && o.get(UserTablesFields.Options.name()).isJsonObject()) {
	    for (Map.Entry<String, JsonElement> one : o.getAsJsonObject(UserTablesFields.Options.name()).entrySet())
		options.put(one.getKey(), one.getValue().getAsBoolean());
	}
	if (getBoolean(o, UserTablesFields.CommandSpy))
	    options.putIfAbsent(PlayerOption.cmdSpy.name(), true);
	chatMessageFormat = com.Quarilor.CMI.Modules.Chat.CMIPlayerMessageColor.deserialize(getString(o, UserTablesFields.ChatColor));
	rankName = getString(o, UserTablesFields.Rank);
	skin = getString(o, UserTablesFields.Skin);
	if (o.has(UserTablesFields.PlaytimeOptimized.name()) && o.get(UserTablesFields.PlaytimeOptimized.name()).isJsonObject())
	    getCMIPlayTime().deserialize(o.getAsJsonObject(UserTablesFields.PlaytimeOptimized.name()));
	votifierVotes = (int) getLong(o, UserTablesFields.Votifier);
	savedRepeatable.clear();
	savedOneTime.clear();
	repeatableRewards = null;
	oneTimeRewards = null;
	if (o.has(UserTablesFields.PlayTimeRewards.name()) && o.get(UserTablesFields.PlayTimeRewards.name()).isJsonObject()) {
	    JsonObject r = o.getAsJsonObject(UserTablesFields.PlayTimeRewards.name());
	    if (r.has("Repeatable") && r.get("Repeatable").isJsonObject())
		for (Map.Entry<String, JsonElement> one : r.getAsJsonObject("Repeatable").entrySet())
		    savedRepeatable.put(one.getKey(), one.getValue().getAsLong());
	    if (r.has("OneTime") && r.get("OneTime").isJsonArray())
		for (JsonElement one : r.getAsJsonArray("OneTime"))
		    savedOneTime.add(one.getAsString());
	}
	playerTime = o.has(UserTablesFields.pTime.name()) ? getLong(o, UserTablesFields.pTime) : -1L;
	getMeta().getMap().clear();
	if (o.has(UserTablesFields.UserMeta.name()) && o.get(UserTablesFields.UserMeta.name()).isJsonObject())
	    for (Map.Entry<String, JsonElement> one : o.getAsJsonObject(UserTablesFields.UserMeta.name()).entrySet())
		getMeta().add(one.getKey(), one.getValue().getAsString());
    }

    /** The hits the player took since the last death, the newest last (the two newest are kept). */
    private final List<damageInformation> lastDamage = new ArrayList<damageInformation>();

    public synchronized void addLastDamage(damageInformation info) {
	lastDamage.add(info);
	if (lastDamage.size() > 2)
	    lastDamage.remove(0);
    }

    /** The newest hit for null, else the hit taken just before that one; null when there is none. */
    public synchronized damageInformation getLastDamage(damageInformation after) {
	int i = after == null ? lastDamage.size() : lastDamage.indexOf(after);
	return i > 0 ? lastDamage.get(i - 1) : null;
    }

    public synchronized void resetLastDamage() {
	lastDamage.clear();
    }

    /** The row id of the user's saved inventories in the database (its user row id once written); 0 for none yet. */
    private int invId = 0;

    public void setInvId(int invId) {
	this.invId = invId;
    }

    /** Whether the player was counted among the players who joined (the joined counter). */
    private boolean joinedCounter = false;

    public boolean isJoinedCounter() {
	return joinedCounter;
    }

    public void setJoinedCounter(boolean joinedCounter) {
	this.joinedCounter = joinedCounter;
    }

    /** The player's own time of day in ticks; below 0 when it follows the world. */
    private long playerTime = -1L;

    public long getPlayerTime() {
	return playerTime;
    }

    /** Sets the player's own time of day (below 0: back to the world's), for the online player too. */
    public void setPlayerTime(long playerTime) {
	this.playerTime = playerTime;
	Player player = getPlayer(false);
	if (player == null)
	    return;
	if (playerTime < 0)
	    player.resetPlayerTime();
	else
	    player.setPlayerTime(playerTime, false);
    }

    /** The user's command cool downs. */
    private com.Quarilor.CMI.Modules.CmdCooldown.CmdCooldown commandCooldowns;

    public com.Quarilor.CMI.Modules.CmdCooldown.CmdCooldown getCommandCooldowns() {
	if (commandCooldowns == null)
	    commandCooldowns = new com.Quarilor.CMI.Modules.CmdCooldown.CmdCooldown();
	return commandCooldowns;
    }

    /** The kit usages by kit name (lower case). */
    public Map<String, CMIKitUsage> getKitUsageMap() {
	return kitUsages;
    }

    /**
     * The spawner charges, with refill brought up to date first.
     */
    public CMIPlayerCharge getPCharge(boolean refill) {
	CMIPlayerCharge charge = getPCharge();
	if (refill)
	    charge.getCharges();
	return charge;
    }

    /**
     * Cuffs (or frees) the player; with save, the user is saved shortly.
     */
    public void setCuffed(boolean cuffed, boolean save) {
	this.cuffed = cuffed;
	if (save)
	    addForDelayedSave();
    }

    /** Replaces the personal options with these. */
    public void setOptions(Map<String, Boolean> options) {
	this.options.clear();
	if (options != null)
	    this.options.putAll(options);
    }

    /** The rank set for the user (null when none is set or the one set is gone). */
    public com.Quarilor.CMI.Modules.Ranks.CMIRank getNullRank() {
	return rankName == null ? null : plugin().getRankManager().getRank(rankName);
    }

    /** The last logoff time as saved (0 when never), without the last login standing in. */
    public long getLastLogoffClean() {
	return lastLogoff;
    }

    /** Sets the name; the name index follows. */
    public void setName(String name) {
	setName(name, true);
    }

    /** Removes the home of that name. */
    public void removeHome(String name) {
	CmiHome home = getHome(name);
	if (home != null)
	    homes.remove(home.getName());
    }

    /**
     * Takes again what the permission system gives the player: the cached permission results are
     * dropped and, when online, its main group is read.
     */
    public void updatePermissions() {
	plugin().getPermissionsManager().removeCache(uuid);
	Player player = getPlayer(false);
	if (player != null)
	    setGroupName(plugin().getPermissionsManager().getMainGroup(player));
    }

    /** The user's meta data (usermeta, %cmi_user_meta_[key]%). */
    private com.Quarilor.CMI.Modules.PlayerMeta.PlayerMeta meta;

    public com.Quarilor.CMI.Modules.PlayerMeta.PlayerMeta getMeta() {
	if (meta == null)
	    meta = new com.Quarilor.CMI.Modules.PlayerMeta.PlayerMeta();
	return meta;
    }

    /** The colour the player's chat messages are written in; null for none. */
    private com.Quarilor.CMI.Modules.Chat.CMIPlayerMessageColor chatMessageFormat = null;

    public com.Quarilor.CMI.Modules.Chat.CMIPlayerMessageColor getChatMessageFormat() {
	return chatMessageFormat;
    }

    /** Sets (null: takes away) the colour of the player's chat messages; the user is saved later. */
    public void setChatMessageFormat(com.Quarilor.CMI.Modules.Chat.CMIPlayerMessageColor chatMessageFormat) {
	this.chatMessageFormat = chatMessageFormat;
    }

    private static org.bukkit.ChatColor chatColor(String name) {
	try {
	    return name == null ? null : org.bukkit.ChatColor.valueOf(name);
	} catch (IllegalArgumentException e) {
	    return null;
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
