/*
 * Holds the plugin's settings. load fills them from config.yml through a ConfigReader: each
 * setting is read with a default, often with a comment added, lists are lower-cased or filtered of
 * unknown materials and entity types, one value is clamped, and the file is saved at the end.
 * Values read widely are static fields, overwritten by every load; the rest are instance fields
 * behind getters. reload runs load and then the locale and reports to the sender, while
 * ChangeConfig writes single values back for state changed at run time, such as maintenance.
 */
package com.Quarilor.CMI;

import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.list.reload;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.Effects.CMIEffectManager.CMIParticle;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;

/**
 * The main settings, read from config.yml (written with its defaults when missing) and the
 * language chosen there. Settings read in many places are static; the rest go through
 * CMI.getConfigManager().
 */
public class Config {

    private CMI plugin;
    /**
     * The reader of the last load, or one made lazily by getConfig; ChangeConfig uses its own
     * reader and does not update this one.
     */
    private ConfigReader config;

    /**
     * Static settings hold these initial values until the first load, and each later load
     * overwrites them for every user at once.
     */
    public static boolean ShowMainHelpPage = true;
    public static boolean CommandsListASCOrder = true;
    public static boolean UseFakeOperator = false;
    public static boolean NoCommandsInBed = false;
    public static boolean LimitBooks = false;
    public static boolean MuteNoPm = true;
    public static boolean IPRecord = true;
    public static int ItemRenamingMaxLength = 0;
    public static int ItemLoreMaxLength = 0;
    public static int alertTimer = 1440;
    public static List<String> InvBlackList = new ArrayList<String>();
    public static List<String> checkAccountExlusions = new ArrayList<String>();
    public static boolean NearCommand = true;
    public static int NearCommandCount = 20;
    public static int NearDefaultDistance = 50;
    public static boolean NearDirection = true;
    public static boolean NearHideInvisible = true;
    public static boolean NearHideObfuscate = false;
    public static boolean helpopfeedbackMessage = true;
    public static boolean DisableTeamManagement = false;
    public static boolean ChatDiscordSRV = true;
    public static String ChatDiscordSRVGlobalChannel = "global";
    public static String DiscordSRVLabel = "&9[Discord]&r";
    public static String DiscordSRVUnlinkedLabel = "&7[Discord]&r";

    public String Lang = "EN";
    public boolean hungeroveride = true;
    public boolean SearchPurge = false;
    public List<String> RemoveNegativeEffects = new ArrayList<String>();
    public int TimeDay = 0;
    public int TimeMorning = 23000;
    public int TimeDusk = 12000;
    public int TimeNight = 14000;
    public boolean DisposeCustomModelData = true;
    public boolean DisposeAttachedCommands = true;
    public List<net.Quarilor.CMILib.Items.CMIMaterial> DisposeMaterials = new ArrayList<net.Quarilor.CMILib.Items.CMIMaterial>();
    public int DisposeUILines = 4;
    public boolean hatIgnoreLored = false;
    public boolean hatBlockArmorItems = false;
    public boolean hatBlockNoneHatEnchanted = false;
    public boolean hatAllowMobHeads = true;
    public List<net.Quarilor.CMILib.Items.CMIMaterial> hatWhiteList = new ArrayList<net.Quarilor.CMILib.Items.CMIMaterial>();
    public boolean LoginDisabled = false;
    public boolean LogoutDisabled = false;
    public boolean LoginCustomUse = true;
    public boolean LogoutCustomUse = true;
    public boolean FirstJoinMessageUse = true;
    /**
     * Online player counts above which the matching message is hidden; 0 means never hide, as the
     * comments written in load state.
     */
    private int loginAutoHideFrom = 0;
    private int logoutAutoHideFrom = 0;
    private int deathMessageAutoHideFrom = 0;

    private List<String> customCommandSenders = new ArrayList<String>();
    private boolean allowRconCommands = true;
    private boolean permisionOnError = false;
    private boolean optimizationsCommandSorting = true;
    private boolean optimizationsCommandRemoveLabel = false;
    private boolean optimizationsSimilarCommandPrevention = false;
    private int optimizationsSimilarCommandChecker = 75;
    private List<String> optimizationsNameChangeCommands = new ArrayList<String>();
    private boolean performCommandsOnNewName = false;
    /**
     * Stored as a double because load reads it with a double default (200D).
     */
    private double maxHp = 200;
    /**
     * Built from Point.DefaultEffect during load; null before the first load.
     */
    private CMIEffect pointDefaultEffect;
    private boolean autoTimeSmooth = true;
    private boolean discordSRVSupport = true;
    private boolean chatClickHoverMessages = false;
    private boolean chatDynMapChat = true;
    private boolean invDisableOffline = false;
    private boolean itemNameMarkChanged = false;
    private boolean itemLoreMarkChanged = false;
    private List<org.bukkit.Material> itemLoreTypeBlackList = new ArrayList<org.bukkit.Material>();
    private boolean sellLog = false;
    /**
     * Null until load finds Spawn.FirstSpawn.World as a string.
     */
    private org.bukkit.Location firstSpawn = null;

    public Config(CMI plugin) {
	this.plugin = plugin;
    }

    /**
     * config.yml; read on first use when asked for before load.
     */
    public ConfigReader getConfig() {
	// Lets callers read config.yml before load has run; load later replaces this reader with a
	// fresh one.
	if (config == null)
	    config = new ConfigReader(new File(plugin.getDataFolder(), "config.yml"));
	return config;
    }

    /**
     * Comes from the locale manager, so it reflects whichever language file was loaded last.
     */
    public ConfigReader getLocaleConfig() {
	return plugin.getLM().getConfig();
    }

    /**
     * Reads config.yml again.
     */
    public void load() {
	// Same as load(true); the flag does not change what load does in the code shown.
	load(true);
    }

    /**
     * Reads config.yml, adding every missing setting with its default, and saves it back.
     */
    public void load(boolean reload) {
	// A new reader each time, so values edited in the file since the last load are picked up.
	config = new ConfigReader(new File(plugin.getDataFolder(), "config.yml"));
	ConfigReader c = config;


	c.addComment("Language", "Locale file to use from the Translations folder, as Locale_[Language].yml");
	Lang = c.get("Language", "EN");

	c.addComment("storage.method", "Storage method: SqLite or MySQL");
	// The storage and mysql values are only read here so they exist in the file with their
	// defaults; none are kept in a field of this class.
	c.get("storage.method", "SqLite");
	c.addComment("mysql", "MySQL (or MariaDB) connection, used when storage.method is MySQL; hostname as host:port");
	c.get("mysql.hostname", "localhost:3306");
	c.get("mysql.database", "minecraft");
	c.get("mysql.username", "root");
	c.get("mysql.password", "");
	c.get("mysql.tablePrefix", "CMI_");
	c.get("mysql.ssl", false);

	ShowMainHelpPage = c.get("General.ShowMainHelpPage", true);
	CommandsListASCOrder = c.get("General.CommandsListASCOrder", true);
	UseFakeOperator = c.get("General.UseFakeOperator", false);
	NoCommandsInBed = c.get("General.NoCommandsInBed", false);
	LimitBooks = c.get("General.LimitBooks", false);
	IPRecord = c.get("General.IPRecord", true);
	permisionOnError = c.get("General.PermisionOnError", false);
	allowRconCommands = c.get("General.AllowRconCommands", true);
	// Lower-cased so later comparisons can use lower-cased names; the same is done for the
	// exclusion list and the inventory black list.
	customCommandSenders = lower(c.get("General.CustomCommandSenders", new ArrayList<String>()));
	performCommandsOnNewName = c.get("General.PerformCommandsOnNewName", false);

	optimizationsCommandSorting = c.get("Optimizations.CommandSorting", true);
	optimizationsCommandRemoveLabel = c.get("Optimizations.CommandRemoveLabel", false);
	c.addComment("Optimizations.SimilarCommandChecker", "How similar (in percent) a mistyped command has to be to be offered. 0 turns it off");
	// A percentage; the added comment says 0 turns the similar-command offer off.
	optimizationsSimilarCommandChecker = c.get("Optimizations.SimilarCommandChecker", 75);
	optimizationsSimilarCommandPrevention = c.get("Optimizations.SimilarCommandPrevention", false);
	optimizationsNameChangeCommands = c.get("Optimizations.NameChangeCommands", new ArrayList<String>());

	MuteNoPm = c.get("Mute.NoPm", true);
	c.addComment("HelpOp.FeedbackMessage", "Who asks for help gets a short confirmation instead of the full message (unless staff too)");
	helpopfeedbackMessage = c.get("HelpOp.FeedbackMessage", true);
	c.addComment("Messages.Login.Disabled", "No join message at all (unless the custom one below is on)");
	LoginDisabled = c.get("Messages.Login.Disabled", false);
	c.addComment("Messages.Login.Custom", "Join message from the locale's info.LoginCustom");
	LoginCustomUse = c.get("Messages.Login.Custom", true);
	c.addComment("Messages.Login.AutoHideFrom", "No join message while more players than this are online (0 never hides)");
	loginAutoHideFrom = c.get("Messages.Login.AutoHideFrom", 0);
	LogoutDisabled = c.get("Messages.Logout.Disabled", false);
	c.addComment("Messages.Logout.Custom", "Quit message from the locale's info.LogoutCustom");
	LogoutCustomUse = c.get("Messages.Logout.Custom", true);
	logoutAutoHideFrom = c.get("Messages.Logout.AutoHideFrom", 0);
	c.addComment("Messages.FirstJoin.Use", "Everyone is told when a player joins for the first time (locale's info.FirstJoin)");
	FirstJoinMessageUse = c.get("Messages.FirstJoin.Use", true);
	c.addComment("Messages.Death.AutoHideFrom", "No death message while more players than this are online (0 never hides)");
	deathMessageAutoHideFrom = c.get("Messages.Death.AutoHideFrom", 0);
	c.addComment("TeamManagement.Disabled", "Leaves name plates (scoreboard teams) alone: nameplate and glow colours stop working");
	DisableTeamManagement = c.get("TeamManagement.Disabled", false);
	alertTimer = c.get("Alert.Timer", 1440);
	checkAccountExlusions = lower(c.get("CheckAccount.Exclusions", new ArrayList<String>()));
	InvBlackList = lower(c.get("Inventory.BlackList", new ArrayList<String>()));
	invDisableOffline = c.get("Inventory.DisableOffline", false);
	ItemRenamingMaxLength = c.get("ItemRenaming.MaxLength", 0);
	itemNameMarkChanged = c.get("ItemRenaming.MarkChanged", false);
	c.addComment("ItemLore.MaxLength", "Longest lore line /cmi itemlore accepts, colour codes not counted (0 for no limit)");
	ItemLoreMaxLength = c.get("ItemLore.MaxLength", 0);
	c.addComment("ItemLore.MarkChanged", "Items whose lore was changed with /cmi itemlore get a mark in their data");
	itemLoreMarkChanged = c.get("ItemLore.MarkChanged", false);
	c.addComment("ItemLore.BlackList", "Item types whose lore /cmi itemlore refuses to change");
	// Cleared first because the same list object survives reloads; without this each reload would
	// append duplicates.
	itemLoreTypeBlackList.clear();
	for (String one : c.get("ItemLore.BlackList", new ArrayList<String>())) {
	    // Names the lookup cannot resolve are skipped silently rather than stopping the load.
	    org.bukkit.Material m = net.Quarilor.CMILib.Items.ItemManager.findMaterial(one);
	    if (m != null)
		itemLoreTypeBlackList.add(m);
	}

	c.addComment("Dispose.CustomModelData", "Items with custom model data can be thrown away in the /cmi dispose window");
	DisposeCustomModelData = c.get("Dispose.CustomModelData", true);
	c.addComment("Dispose.AttachedCommands", "Items with attached commands can be thrown away in the /cmi dispose window");
	DisposeAttachedCommands = c.get("Dispose.AttachedCommands", true);
	c.addComment("Dispose.Materials", "Item types that can't be thrown away in the /cmi dispose window");
	DisposeMaterials.clear();
	for (String one : c.get("Dispose.Materials", new ArrayList<String>())) {
	    net.Quarilor.CMILib.Items.CMIMaterial m = net.Quarilor.CMILib.Items.CMIMaterial.get(one);
	    // Names that resolve to no material are left out, so the list holds only real item types;
	    // the hat white list is filtered the same way.
	    if (!m.isNone())
		DisposeMaterials.add(m);
	}
	c.addComment("Dispose.UILines", "Rows of the /cmi dispose window (1 to 6)");
	// Clamped to the window's 1 to 6 rows: a value of 9 becomes 6, and 0 or a negative value
	// becomes 1.
	DisposeUILines = Math.max(1, Math.min(6, c.get("Dispose.UILines", 4)));

	c.addComment("Hat.IgnoreLored", "Items with lore can't be worn with /cmi hat (without the cmi.inventoryhat.bypass permission)");
	hatIgnoreLored = c.get("Hat.IgnoreLored", false);
	c.addComment("Hat.BlockArmorItems", "Only heads and the white list below can be worn with /cmi hat; helmets always can");
	hatBlockArmorItems = c.get("Hat.BlockArmorItems", false);
	c.addComment("Hat.BlockNoneHatEnchanted", "Enchanted items other than helmets and heads can't be worn with /cmi hat");
	hatBlockNoneHatEnchanted = c.get("Hat.BlockNoneHatEnchanted", false);
	c.addComment("Hat.AllowMobHeads", "Skulls, mob heads and player heads count as hats");
	hatAllowMobHeads = c.get("Hat.AllowMobHeads", true);
	c.addComment("Hat.WhiteList", "When not empty, only these item types (and helmets) can be worn with /cmi hat");
	hatWhiteList.clear();
	for (String one : c.get("Hat.WhiteList", new ArrayList<String>())) {
	    net.Quarilor.CMILib.Items.CMIMaterial m = net.Quarilor.CMILib.Items.CMIMaterial.get(one);
	    if (!m.isNone())
		hatWhiteList.add(m);
	}

	NearCommand = c.get("Near.Enabled", true);
	NearCommandCount = c.get("Near.Count", 20);
	NearDefaultDistance = c.get("Near.DefaultDistance", 50);
	NearDirection = c.get("Near.Direction", true);
	NearHideInvisible = c.get("Near.HideInvisible", true);
	NearHideObfuscate = c.get("Near.HideObfuscate", false);

	hungeroveride = c.get("Heal.HungerOverride", true);
	// This default list is used only when the file has no entry; an explicit empty list in the
	// file removes no effects.
	RemoveNegativeEffects = c.get("Heal.RemoveNegativeEffects", new ArrayList<String>(Arrays.asList("BLINDNESS", "NAUSEA", "HUNGER", "POISON",
	    "SLOWNESS", "MINING_FATIGUE", "WEAKNESS", "WITHER", "DARKNESS")));
	maxHp = c.get("MaxHp.Max", 200D);
	SearchPurge = c.get("Search.Purge", false);

	TimeDay = c.get("Time.Day", 0);
	TimeMorning = c.get("Time.Morning", 23000);
	TimeDusk = c.get("Time.Dusk", 12000);
	TimeNight = c.get("Time.Night", 14000);
	autoTimeSmooth = c.get("Time.Smooth", true);

	// An unknown particle name falls back to DUST, so pointDefaultEffect is never built from null.
	CMIParticle particle = CMIParticle.getCMIParticle(c.get("Point.DefaultEffect", "DUST"));
	pointDefaultEffect = new CMIEffect(particle == null ? CMIParticle.DUST : particle);

	c.addComment("DiscordSRV.Enabled", "With DiscordSRV: public chat goes to its main channel, and messages of the channel below come to game chat in the chat format");
	discordSRVSupport = c.get("DiscordSRV.Enabled", true);
	// The static copy is what other code reads; it always equals discordSRVSupport after a load.
	ChatDiscordSRV = discordSRVSupport;
	ChatDiscordSRVGlobalChannel = c.get("DiscordSRV.GlobalChannel", "global");
	c.addComment("DiscordSRV.Label", "Fills {discord} of a Discord message's chat format when the writer's game account is linked to Discord; UnlinkedLabel when not");
	DiscordSRVLabel = c.get("DiscordSRV.Label", "&9[Discord]&r");
	DiscordSRVUnlinkedLabel = c.get("DiscordSRV.UnlinkedLabel", "&7[Discord]&r");
	c.addComment("Chat.ClickHoverMessages", "Chat lines from Discord show a hover text, and clicking the name starts a private message");
	chatClickHoverMessages = c.get("Chat.ClickHoverMessages", false);
	c.addComment("Chat.DynMapChat", "Chat lines from Discord are posted to the dynmap web chat too");
	chatDynMapChat = c.get("Chat.DynMapChat", true);
	sellLog = c.get("Worth.SellLog", false);
	c.addComment("PlayTime.FromStats", "Play time is the server's own play time statistic; otherwise the time the player entity lived (ticks)");
	PlayTimeFromStats = c.get("PlayTime.FromStats", true);
	c.addComment("PlayTime.Tracking", "Play time is also kept by day and hour, for the detailed play time view");
	cmiPlayTimeTracking = c.get("PlayTime.Tracking", true);

	// Spawn.FirstSpawn is written by setfirstspawn; players joining for the first time go there
	firstSpawn = null;
	// The location is built only when a world name is stored; the other coordinates are read from
	// the raw configuration alongside it.
	if (c.getC().isString("Spawn.FirstSpawn.World")) {
	    net.Quarilor.CMILib.Container.CMILocation loc = new net.Quarilor.CMILib.Container.CMILocation(c.getC().getString("Spawn.FirstSpawn.World"),
		c.getC().getDouble("Spawn.FirstSpawn.X"), c.getC().getDouble("Spawn.FirstSpawn.Y"), c.getC().getDouble("Spawn.FirstSpawn.Z"));
	    // Yaw and pitch are stored as doubles and narrowed to float for the location.
	    loc.setYaw((float) c.getC().getDouble("Spawn.FirstSpawn.Yaw"));
	    loc.setPitch((float) c.getC().getDouble("Spawn.FirstSpawn.Pitch"));
	    firstSpawn = loc;
	}

	c.addComment("Maintenance.AutoKick", "Turning maintenance mode on kicks online players without cmi.command.maintenance.bypass");
	maintenanceAutoKick = c.get("Maintenance.AutoKick", true);
	c.addComment("Maintenance.Bossbar", "Players with the bypass permission see the maintenance message in a boss bar");
	maintenanceBossbar = c.get("Maintenance.Bossbar", true);
	c.addComment("Maintenance.State", "Set by /cmi maintenance: whether players without the bypass permission are kept out, and the message they get");
	maintenance = c.get("Maintenance.State", false);
	// Read straight from the raw configuration rather than through get, so a missing entry stays
	// null; getMaintenanceMessage documents null as meaning the locale's text.
	maintenanceMessage = c.getC().getString("Maintenance.Message");

	c.addComment("Selection.Tool", "Item that marks the two corners of an area (portals): left click the first, right click the second");
	selectionTool = net.Quarilor.CMILib.Items.CMIMaterial.get(c.get("Selection.Tool", "WOODEN_HOE"));
	// A material the name cannot resolve to falls back to the wooden hoe, so getSelectionTool
	// never returns a none material.
	if (selectionTool == null || selectionTool.isNone())
	    selectionTool = net.Quarilor.CMILib.Items.CMIMaterial.WOODEN_HOE;

	c.addComment("Signs.EditBlocked", "Signs whose first line (colours ignored, any case) is one of these can't be edited with /cmi se");
	// Lower-cased so isSignEditBlocked can compare against a lower-cased, colour-stripped first
	// line.
	signEditBlocked = lower(c.get("Signs.EditBlocked", new ArrayList<String>(Arrays.asList("[buy]", "[sell]", "[trade]"))));

	c.addComment("BossBarCompass.Enabled", "Compass shown in the boss bar of players who turn it on (/cmi togglecompass)");
	bossBarCompassEnabled = c.get("BossBarCompass.Enabled", true);
	c.addComment("BossBarCompass.UpdateInterval", "Least milliseconds between two redraws of a player's compass");
	// In milliseconds; 250 allows at most four redraws per second for each player.
	compassUpdateInterval = c.get("BossBarCompass.UpdateInterval", 250);
	c.addComment("BossBarCompass.RequireCompass", "The compass shows only while a compass is held");
	compassRequireCompass = c.get("BossBarCompass.RequireCompass", false);
	c.addComment("BossBarCompass.Shape", "The compass drawn all round, starting behind the player");
	compassShape = c.get("BossBarCompass.Shape", "N-----|-----NE-----|-----E-----|-----SE-----|-----S-----|-----SW-----|-----W-----|-----NW-----|-----");
	compassColor = c.get("BossBarCompass.Color", "&7");
	CompassShowHome = c.get("BossBarCompass.Home.Show", true);
	compassHomeIcon = c.get("BossBarCompass.Home.Icon", "H");
	CompassShowSpawn = c.get("BossBarCompass.Spawn.Show", true);
	compassSpawnIcon = c.get("BossBarCompass.Spawn.Icon", "S");
	CompassShowDeath = c.get("BossBarCompass.Death.Show", true);
	compassDeathIcon = c.get("BossBarCompass.Death.Icon", "D");

	c.addComment("HpBar.Enabled", "The one who hurts an entity sees its health in a boss bar (cmi.bossbar.hpbar permission)");
	bossBarHpBarEnabled = c.get("HpBar.Enabled", true);
	c.addComment("HpBar.BlackList", "Entity types whose health is never shown");
	hpBarBlackList.clear();
	for (String one : c.get("HpBar.BlackList", new ArrayList<String>())) {
	    try {
		// Names are upper-cased to match the enum constants; unknown names throw
		// IllegalArgumentException and are skipped, and the entity white list below is handled the
		// same way.
		hpBarBlackList.add(org.bukkit.entity.EntityType.valueOf(one.toUpperCase()));
	    } catch (IllegalArgumentException e) {
	    }
	}

	c.addComment("GroundClean.WhiteList", "Item types groundclean always leaves on the ground");
	groundCleanWhiteList.clear();
	// Unlike the lists above, this one defaults to five item types, and names that matchMaterial
	// cannot resolve (null) are dropped.
	for (String one : c.get("GroundClean.WhiteList", java.util.Arrays.asList("DIAMOND", "DIAMOND_BLOCK", "NETHERITE_INGOT", "ELYTRA", "BEACON"))) {
	    org.bukkit.Material m = org.bukkit.Material.matchMaterial(one);
	    if (m != null)
		groundCleanWhiteList.add(m);
	}
	c.addComment("GroundClean.EntityWhiteList", "Entity types groundclean never removes");
	groundCleanEntityWhiteList.clear();
	for (String one : c.get("GroundClean.EntityWhiteList", new ArrayList<String>())) {
	    try {
		groundCleanEntityWhiteList.add(org.bukkit.entity.EntityType.valueOf(one.toUpperCase()));
	    } catch (IllegalArgumentException e) {
	    }
	}
	c.addComment("Optimizations.ChunkTasks.SoftCap", "Chunk jobs (preview, light fix) speed up while the TPS is above this and slow down below it");
	// Both are TPS thresholds; 18.0 sits a little under the normal 20 ticks per second, so jobs
	// slow down once the server starts to lag.
	lfixSoftCap = c.get("Optimizations.ChunkTasks.SoftCap", 18.0D);
	c.addComment("Optimizations.Scan.SoftCap", "Scans (findbiome) speed up while the TPS is above this and slow down below it");
	scanSoftCap = c.get("Optimizations.Scan.SoftCap", 18.0D);

	// The enchant, warning and hologram managers reload their own settings here, after the main
	// values are set and before the file is saved.
	plugin.getEnchantManager().loadConfig();
	plugin.getWarningManager().loadConfig();
	plugin.getHologramManager_v2().loadConfig();

	// Saving writes back every default and comment that get and addComment added during this load.
	c.save();
    }

    /**
     * Declared after load, but field initializers run at construction, so these defaults are in
     * place before the first load.
     */
    private net.Quarilor.CMILib.Items.CMIMaterial selectionTool = net.Quarilor.CMILib.Items.CMIMaterial.WOODEN_HOE;
    private List<String> signEditBlocked = new ArrayList<String>();
    private boolean bossBarCompassEnabled = true;
    private int compassUpdateInterval = 250;
    private boolean compassRequireCompass = false;
    /**
     * Empty until load; load's default is a 100-character ring of direction letters and dashes.
     */
    private String compassShape = "";
    private String compassColor = "&7";
    private String compassHomeIcon = "H";
    private String compassSpawnIcon = "S";
    private String compassDeathIcon = "D";
    /**
     * Static like the settings above, so every instance shares the last loaded value.
     */
    public static boolean CompassShowHome = true;
    public static boolean CompassShowSpawn = true;
    public static boolean CompassShowDeath = true;
    private boolean bossBarHpBarEnabled = true;
    /**
     * Cleared and refilled by each load, so callers holding this list see the new values after a
     * reload.
     */
    private List<org.bukkit.entity.EntityType> hpBarBlackList = new ArrayList<org.bukkit.entity.EntityType>();

    public net.Quarilor.CMILib.Items.CMIMaterial getSelectionTool() {
	return selectionTool;
    }

    /** Whether a sign with this first line may not be edited (colours ignored, any case). */
    public boolean isSignEditBlocked(String firstLine) {
	// Colour codes are stripped, then the line is trimmed and lower-cased before the lookup: a
	// first line of "&a[Buy] " becomes "[buy]" and is blocked by the default list. A null line is
	// never blocked.
	return firstLine != null && signEditBlocked.contains(net.Quarilor.CMILib.Colors.CMIChatColor.stripColor(firstLine).trim().toLowerCase());
    }

    public boolean isBossBarCompassEnabled() {
	return bossBarCompassEnabled;
    }

    public int getCompassUpdateInterval() {
	return compassUpdateInterval;
    }

    public boolean isCompassRequireCompass() {
	return compassRequireCompass;
    }

    public String getCompassShape() {
	return compassShape;
    }

    public String getCompassColor() {
	return compassColor;
    }

    public String getCompassHomeIcon() {
	return compassHomeIcon;
    }

    public String getCompassSpawnIcon() {
	return compassSpawnIcon;
    }

    public String getCompassDeathIcon() {
	return compassDeathIcon;
    }

    public boolean isBossBarHpBarEnabled() {
	return bossBarHpBarEnabled;
    }

    public List<org.bukkit.entity.EntityType> getHpBarBlackList() {
	return hpBarBlackList;
    }

    public int getLoginAutoHideFrom() {
	return loginAutoHideFrom;
    }

    public int getLogoutAutoHideFrom() {
	return logoutAutoHideFrom;
    }

    public int getDeathMessageAutoHideFrom() {
	return deathMessageAutoHideFrom;
    }

    /**
     * Builds a new list, so the one returned by the reader is left untouched.
     */
    private static List<String> lower(List<String> list) {
	List<String> result = new ArrayList<String>();
	for (String one : list)
	    result.add(one.toLowerCase());
	return result;
    }

    /**
     * Reloads config.yml and the locale, and tells the sender how long it took.
     */
    public void reload(CommandSender sender) {
	// Timed from before the config load to after the locale load; the elapsed milliseconds fill
	// [ms] in the feedback message.
	long start = System.currentTimeMillis();
	try {
	    // A failure here returns before the language is reloaded, so the previous locale texts
	    // stay in use.
	    load(true);
	} catch (Throwable e) {
	    e.printStackTrace();
	    // sender may be null, in which case the reload runs silently apart from stack traces.
	    if (sender != null)
		CMILC.info(reload.class, sender, "failedConfig");
	    return;
	}
	try {
	    reloadLanguage();
	} catch (Throwable e) {
	    e.printStackTrace();
	    if (sender != null)
		CMILC.info(reload.class, sender, "failedLocale");
	    return;
	}
	if (sender != null)
	    CMILC.info(reload.class, sender, "feedback", "[ms]", System.currentTimeMillis() - start);
    }

    public void reloadLanguage() {
	// English is loaded first as the base, and the chosen language (compared ignoring case) is
	// loaded over it, so keys it lacks keep the English text.
	LoadLang("EN");
	if (!Lang.equalsIgnoreCase("EN"))
	    LoadLang(Lang);
    }

    /**
     * Loads Translations/Locale_[lang].yml over the texts loaded so far.
     */
    public void LoadLang(String lang) {
	plugin.getLM().load(lang);
    }

    /**
     * Sets one setting in config.yml and saves the file.
     */
    public void ChangeConfig(String path, Object value) {
	// Opens its own reader and saves straight away; the in-memory fields are not re-read, so
	// callers such as setMaintenance update their field themselves.
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "config.yml"));
	c.set(path, value);
	c.save();
    }

    public List<String> getCustomCommandSenders() {
	return customCommandSenders;
    }

    public boolean isAllowRconCommands() {
	return allowRconCommands;
    }

    public boolean isPermisionOnError() {
	return permisionOnError;
    }

    public boolean isOptimizationsCommandSorting() {
	return optimizationsCommandSorting;
    }

    public boolean isOptimizationsCommandRemoveLabel() {
	return optimizationsCommandRemoveLabel;
    }

    public boolean isOptimizationsSimilarCommandPrevention() {
	return optimizationsSimilarCommandPrevention;
    }

    public int getOptimizationsSimilarCommandChecker() {
	return optimizationsSimilarCommandChecker;
    }

    public List<String> getOptimizationsNameChangeCommands() {
	return optimizationsNameChangeCommands;
    }

    public boolean isPerformCommandsOnNewName() {
	return performCommandsOnNewName;
    }

    /**
     * Public and mutable; load sets both from the Optimizations SoftCap entries.
     */
    public double lfixSoftCap = 18D;
    public double scanSoftCap = 18D;
    /**
     * Sets, so duplicate names in the file collapse to one entry.
     */
    private java.util.Set<org.bukkit.Material> groundCleanWhiteList = new java.util.HashSet<>();
    private java.util.Set<org.bukkit.entity.EntityType> groundCleanEntityWhiteList = new java.util.HashSet<>();

    /** Item types groundclean leaves on the ground. */
    public java.util.Set<org.bukkit.Material> getGroundCleanWhiteList() {
	return groundCleanWhiteList;
    }

    /** Entity types groundclean never removes. */
    public java.util.Set<org.bukkit.entity.EntityType> getGroundCleanEntityWhiteList() {
	return groundCleanEntityWhiteList;
    }

    public double getMaxHp() {
	return maxHp;
    }

    public CMIEffect getPointDefaultEffect() {
	return pointDefaultEffect;
    }

    public boolean isAutoTimeSmooth() {
	return autoTimeSmooth;
    }

    public boolean isDiscordSRVSupport() {
	return discordSRVSupport;
    }

    public boolean isChatClickHoverMessages() {
	return chatClickHoverMessages;
    }

    public boolean isChatDynMapChat() {
	return chatDynMapChat;
    }

    public boolean isInvDisableOffline() {
	return invDisableOffline;
    }

    public boolean isItemNameMarkChanged() {
	return itemNameMarkChanged;
    }

    public boolean isItemLoreMarkChanged() {
	return itemLoreMarkChanged;
    }

    /**
     * Item types whose lore can't be changed with itemlore.
     */
    public List<org.bukkit.Material> getItemLoreTypeBlackList() {
	return itemLoreTypeBlackList;
    }

    public boolean isSellLog() {
	return sellLog;
    }

    /** Whether play time is the server's play time statistic (else the ticks the player entity lived). */
    public boolean PlayTimeFromStats = true;
    /**
     * Set from PlayTime.Tracking during load; true until then.
     */
    private boolean cmiPlayTimeTracking = true;

    /** Whether play time is kept by day and hour. */
    public boolean isCMIPlayTimeTracking() {
	return cmiPlayTimeTracking;
    }

    /**
     * Static, so the kick and boss-bar choices are shared and overwritten by each load.
     */
    public static boolean maintenanceAutoKick = true;
    public static boolean maintenanceBossbar = true;
    /**
     * Loaded from Maintenance.State; setMaintenance changes it and writes it back to the file.
     */
    private boolean maintenance = false;
    private String maintenanceMessage = null;

    /** Whether the server is in maintenance mode: players without the bypass permission can't join. */
    public boolean isMaintenance() {
	return maintenance;
    }

    /** Turns maintenance mode on or off; kept in config.yml over a restart. */
    public void setMaintenance(Boolean state) {
	// A null state counts as off.
	maintenance = state != null && state;
	ChangeConfig("Maintenance.State", maintenance);
    }

    /** The message players are kept out with, or null for the locale's. */
    public String getMaintenanceMessage() {
	return maintenanceMessage;
    }

    public void setMaintenanceMessage(String message) {
	maintenanceMessage = message;
	// The file then holds the new message, and a null message is written as null through
	// ChangeConfig.
	ChangeConfig("Maintenance.Message", message);
    }

    /**
     * Where players joining for the first time are placed, or null when not set.
     */
    public org.bukkit.Location getFirstSpawn() {
	return firstSpawn;
    }
}
