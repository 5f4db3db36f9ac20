/*
 * Serves as the plug-in's root object. onEnable makes sure the data folder exists and hands
 * control to CMIOnEnable.init; from then on, code reaches every module through the static instance
 * and a getter per manager. Almost every getter creates its manager on first call and keeps it, so
 * a manager does not exist until something asks for it. Only the world-tool getters are
 * synchronized. The class also holds state shared across modules: the scoreboard, the lag task,
 * the packet injector and the loaded flags. It offers helpers for console messages, command
 * dispatch and finding a command's target player or user. onDisable writes player and user data
 * and closes the database only once fullyLoaded is set.
 */
package com.Quarilor.CMI;

import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Locale.LanguageManager;
import com.Quarilor.CMI.Modules.AStand.ArmorStandManager;
import com.Quarilor.CMI.Modules.Afk.AfkManager;
import com.Quarilor.CMI.Modules.Alias.AliasManager;
import com.Quarilor.CMI.Modules.Animations.AnimationManager;
import com.Quarilor.CMI.Modules.BungeeCord.BungeeCordManager;
import com.Quarilor.CMI.Modules.Chat.ChatManager;
import com.Quarilor.CMI.Modules.ChatFilter.ChatFilterManager;
import com.Quarilor.CMI.Modules.ChatFormat.ChatFormatManager;
import com.Quarilor.CMI.Modules.CmdCooldown.CooldownManager;
import com.Quarilor.CMI.Modules.CmdCost.CommandCostManager;
import com.Quarilor.CMI.Modules.CmdWarmUp.WarmUpManager;
import com.Quarilor.CMI.Modules.CmiItems.ItemManager;
import com.Quarilor.CMI.Modules.CustomNBT.CustomNBTManager;
import com.Quarilor.CMI.Modules.CustomText.CTextManager;
import com.Quarilor.CMI.Modules.DataBase.DBManager;
import com.Quarilor.CMI.Modules.DeathMessages.DeathMessageManager;
import com.Quarilor.CMI.Modules.Dialogs.DialogManager;
import com.Quarilor.CMI.Modules.DiscordSRV.DiscordSRVManager;
import com.Quarilor.CMI.Modules.DynMap.DynMapManager;
import com.Quarilor.CMI.Modules.Economy.EconomyManager;
import com.Quarilor.CMI.Modules.Enchants.EnchantManager;
import com.Quarilor.CMI.Modules.EventActions.EventActionManager;
import com.Quarilor.CMI.Modules.GeoIP.IpManager;
import com.Quarilor.CMI.Modules.GeoIP.LookupService;
import com.Quarilor.CMI.Modules.Holograms.HologramManager;
import com.Quarilor.CMI.Modules.Homes.HomeManager;
import com.Quarilor.CMI.Modules.InteractiveCommand.InteractiveCommandManager;
import com.Quarilor.CMI.Modules.InvEndEditor.EnderChestManager;
import com.Quarilor.CMI.Modules.InvRegEditor.RegChestManager;
import com.Quarilor.CMI.Modules.Jail.JailManager;
import com.Quarilor.CMI.Modules.Warnings.WarningManager;
import com.Quarilor.CMI.Modules.Kits.KitsManager;
import com.Quarilor.CMI.Modules.NickName.NickNameManager;
import com.Quarilor.CMI.Modules.Packets.PacketInjector;
import com.Quarilor.CMI.Modules.Particl.ParticleManager;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Placeholders.Placeholder;
import com.Quarilor.CMI.Modules.PlayTime.PlayTimeManager;
import com.Quarilor.CMI.Modules.PlayTimeRewards.PlayTimeRewardManager;
import com.Quarilor.CMI.Modules.PlayerOptions.PlayerOptionsManager;
import com.Quarilor.CMI.Modules.Portals.PortalManager;
import com.Quarilor.CMI.Modules.Purge.PurgeManager;
import com.Quarilor.CMI.Modules.Ranks.RankManager;
import com.Quarilor.CMI.Modules.Recipes.RecipeManager;
import com.Quarilor.CMI.Modules.Region.RegionManager;
import com.Quarilor.CMI.Modules.Repair.RepairManager;
import com.Quarilor.CMI.Modules.SavedItems.SavedItemManager;
import com.Quarilor.CMI.Modules.Sheduler.SchedulerManager;
import com.Quarilor.CMI.Modules.Signs.SignManager;
import com.Quarilor.CMI.Modules.Skins.SkinManager;
import com.Quarilor.CMI.Modules.SpawnerCharge.SpawnerChargesManager;
import com.Quarilor.CMI.Modules.SpecializedCommands.SpecializedCommandManager;
import com.Quarilor.CMI.Modules.Statistics.StatsManager;
import com.Quarilor.CMI.Modules.TabList.TabListManager;
import com.Quarilor.CMI.Modules.Teleportations.RandomTeleportationManager;
import com.Quarilor.CMI.Modules.Teleportations.TeleportHandler;
import com.Quarilor.CMI.Modules.Teleportations.TeleportManager;
import com.Quarilor.CMI.Modules.Patrol.PatrolManager;
import com.Quarilor.CMI.Modules.TimedCommands.TimedCommandManager;
import com.Quarilor.CMI.Modules.Totems.TotemManager;
import com.Quarilor.CMI.Modules.Vanish.VanishManager;
import com.Quarilor.CMI.Modules.Warps.WarpManager;
import com.Quarilor.CMI.Modules.Worth.WorthManager;
import com.Quarilor.CMI.NBT.NMS;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.commands.TabComplete;
import com.Quarilor.CMI.utils.Lag;
import com.Quarilor.CMI.utils.SortingManager;
import com.Quarilor.CMI.utils.TimeManager;
import com.Quarilor.CMI.utils.Util;
import com.Quarilor.CMI.utils.VersionChecker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Messages.CMIMessages;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;

/**
 * The plug-in's main class: the server creates it from plugin.yml, and it hands the start to
 * CMIOnEnable. It holds the managers, each made on first use.
 */
public class CMI extends JavaPlugin {

    /**
     * A static field starts as null, so getInstance returns null until it is assigned.
     */
    static CMI instance;
    static long serverStartupTime;
    public static final String bugReportLink = "the issue tracker";

    /**
     * Put in front of every console message by consoleMessage. It is a public field, so it can be
     * changed while running.
     */
    public String prefix = "[CMI] ";
    public Scoreboard scoreboard;
    public CMITask lagTask;
    public PacketInjector injector;
    /**
     * Gates onDisable: a start that never set this flag skips every save and the database close.
     */
    public boolean fullyLoaded = false;
    public boolean serverLoaded = false;

    private static final UUID SERVER_UUID = new UUID(0L, 0L);
    private NMS nms;
    /**
     * Set before the first load attempt, so a failed load is not retried and getNMS keeps
     * returning null afterwards.
     */
    private boolean nmsLoaded = false;
    /**
     * Handed out as the live map itself by preFetchUUIDS, not a copy. It is a plain HashMap, and
     * nothing in this class locks it.
     */
    private final HashMap<String, UUID> preFetchUUIDs = new HashMap<>();

    /**
     * Each of these fields stays null until its getter first runs and fills it, so code should go
     * through the getter rather than the field.
     */
    private LanguageManager languageManager;
    private Config configManager;
    private PlayerManager playerManager;
    private CommandsHandler commandManager;
    private TabComplete tab;
    private Lag lagMeter;
    private VersionChecker versionCheckManager;
    private Reflections reflectionManager;
    private Util utilManager;
    private TimeManager timeManager;
    private SortingManager sortingManager;
    private AliasManager aliasManager;
    private ArmorStandManager armorStandManager;
    private AfkManager afkManager;
    private AnimationManager animationManager;
    private BungeeCordManager bungeeCordManager;
    private ChatManager chatManager;
    private ChatFilterManager chatFilterManager;
    private ChatFormatManager chatFormatManager;
    private CooldownManager cooldownManager;
    private CommandCostManager commandCostManager;
    private WarmUpManager warmUpManager;
    private ItemManager itemManager;
    private CustomNBTManager customNBTManager;
    private CTextManager cTextManager;
    private DBManager dbManager;
    private DeathMessageManager deathMessageManager;
    private DialogManager dialogManager;
    private DiscordSRVManager discordSRVManager;
    private DynMapManager dynMapManager;
    private EconomyManager economyManager;
    private EnchantManager enchantManager;
    private EventActionManager eventActionManager;
    private IpManager ipManager;
    private LookupService lookupService;
    private HologramManager hologramManager;
    private HomeManager homeManager;
    private InteractiveCommandManager interactiveCommandManager;
    private EnderChestManager enderChestManager;
    private RegChestManager regChestManager;
    private JailManager jailManager;
    private KitsManager kitsManager;
    private NickNameManager nickNameManager;
    private ParticleManager particleManager;
    private PermissionsManager permissionsManager;
    private Placeholder placeholderAPIManager;
    private PlayTimeManager playTimeManager;
    private PlayTimeRewardManager playTimeRewardManager;
    private PlayerOptionsManager playerOptionsManager;
    private PortalManager portalManager;
    private PurgeManager purgeManager;
    private RankManager rankManager;
    private RecipeManager recipeManager;
    private RegionManager regionManager;
    private RepairManager repairManager;
    private SavedItemManager savedItemManager;
    private SchedulerManager schedulerManager;
    private SignManager signManager;
    private SkinManager skinManager;
    private SpawnerChargesManager spawnerChargesManager;
    private SpecializedCommandManager specializedCommandManager;
    private StatsManager statsManager;
    private TabListManager tabListManager;
    private RandomTeleportationManager randomTeleportationManager;
    private TeleportHandler teleportHandler;
    private TeleportManager teleportManager;
    private PatrolManager patrolManager;
    private TimedCommandManager timedCommandManager;
    private TotemManager totemManager;
    private VanishManager vanishManager;
    private WarpManager warpManager;
    private WorthManager worthManager;

    /**
     * The access point for code that holds no CMI reference, such as
     * PlayerFoliaEventListener.saveAsync.
     */
    public static CMI getInstance() {
	return instance;
    }

    @Override
    public void onEnable() {
	// The start makes its folders (Dialogs, Images …) inside the data folder, so it must exist first
	getDataFolder().mkdirs();
	// All the real start-up work runs inside CMIOnEnable.init; onEnable does nothing after it
	// returns.
	CMIOnEnable.init(this);
    }

    @Override
    public void onDisable() {
	// Returns before any save, so a start that stopped early writes nothing back.
	if (!fullyLoaded)
	    return;
	// Writes each online player's server-side data file first, then the plug-in's users.
	for (Player one : Bukkit.getOnlinePlayers()) {
	    save(one);
	}
	// These are getters, so a player, interactive-command or database manager never made during
	// the run is created here at shutdown.
	getPlayerManager().saveAll();
	// -1 means no save is pending; forceSave is only called otherwise.
	if (getInteractiveCommandManager().getSaveId() != -1)
	    getInteractiveCommandManager().forceSave();
	// Reads the field directly rather than through its getter, so shutting down does not create a
	// second hologram manager that was never used.
	if (hologramManager_v2 != null)
	    hologramManager_v2.stop();
	// The database is closed only after the user and interactive-command saves above have been
	// called.
	getDbManager().close();
	consoleMessage("&3Has been disabled");
    }

    public void consoleMessage(String message) {
	// The prefix goes first, so "&3Has been disabled" reaches CMIMessages as "[CMI] &3Has been
	// disabled".
	CMIMessages.consoleMessage(prefix + message);
    }

    /**
     * Tells how many things of a kind were loaded and how long it took; amount may be "-".
     */
    public void loadMessage(Object amount, String what, long took) {
	// For example, loadMessage(12, "warps", 35) prints "&3Loaded &612 &3warps (35ms)" after the
	// prefix.
	consoleMessage("&3Loaded &6" + amount + " &3" + what + " (" + took + "ms)");
    }

    /**
     * Saves the player's data file, as the feed, heal and similar commands do after changing it.
     */
    public void save(Player player) {
	// A null player is ignored, so callers may pass a target they could not find.
	if (player != null)
	    player.saveData();
    }

    public void performCommand(CommandSender sender, String command) {
	// Strips one leading slash, because performCommand and dispatchCommand both take the command
	// without it; "/spawn" becomes "spawn".
	if (command.startsWith("/"))
	    command = command.substring(1);
	// A player runs the line through Player.performCommand, as if they had typed it themselves.
	// The console and other senders go through Bukkit.dispatchCommand.
	if (sender instanceof Player)
	    ((Player) sender).performCommand(command);
	else
	    Bukkit.dispatchCommand(sender, command);
    }

    /**
     * Runs the command (without arguments) as the sender would type it.
     */
    public void performCommand(CommandSender sender, Cmd command) {
	// Builds "<label> <class name>". For example, with the label cmi and a command class named
	// heal, the line sent is "cmi heal".
	performCommand(sender, CommandsHandler.getLabel() + " " + command.getClass().getSimpleName());
    }

    /**
     * Runs that command with the given arguments as the sender would type it.
     */
    public void performCommand(CommandSender sender, Class<? extends Cmd> command, String args) {
	// Null or empty args add nothing, so no trailing space is sent.
	performCommand(sender, CommandsHandler.getLabel() + " " + command.getSimpleName() + (args == null || args.isEmpty() ? "" : " " + args));
    }

    public HashMap<String, UUID> preFetchUUIDS() {
	return preFetchUUIDs;
    }

    // Locale

    public void initLM() {
	// Every locale access through the plug-in goes via this check, so the LanguageManager is built
	// on first use.
	if (languageManager == null)
	    languageManager = new LanguageManager(this);
    }

    public LanguageManager getLM() {
	initLM();
	return languageManager;
    }

    public String getMsg(LC lc, Object... variables) {
	return lc.getLocale(variables);
    }

    /**
     * Forwards unchanged to CMILC, so callers holding a CMI reference get the same text as direct
     * CMILC calls.
     */
    public String getIM(Object cmd, String path, Object... variables) {
	return CMILC.getIM(cmd, path, variables);
    }

    public java.util.List<String> getIML(Object cmd, String path, Object... variables) {
	return CMILC.getIML(cmd, path, variables);
    }

    /**
     * Same as calling CMILC.info; the plug-in only passes the arguments through.
     */
    public void info(Object cmd, Object sender, String path, Object... variables) {
	CMILC.info(cmd, sender, path, variables);
    }

    public void sendMessage(CommandSender sender, String message) {
	CMILC.sendMessage(sender, message);
    }

    /**
     * The online player of that name, or the first whose name starts with it; null when none.
     */
    public Player getPlayer(String name) {
	return CMIUser.getOnlinePlayer(name, true);
    }

    public void sendMessage(CommandSender sender, LC lc, Object... variables) {
	lc.sendMessage(sender, variables);
    }

    // Targets

    public Player getTarget(CommandSender sender, String name, Cmd cmd) {
	// The short forms default inform and others to true.
	return getTarget(sender, name, cmd, true, true);
    }

    /**
     * Here the caller only chooses others, that is, whether the .others permission is checked;
     * inform stays true.
     */
    public Player getTarget(CommandSender sender, String name, Cmd cmd, boolean others) {
	return getTarget(sender, name, cmd, true, others);
    }

    /**
     * The named player, online or else loaded from its saved data (isOnline() tells which), or with
     * no name the sender itself; null when there is none.
     *
     * @param inform whether the sender is told what went wrong
     * @param others whether a player needs the command's .others permission to name someone else
     *            (callers pass false where naming another player is the command's own point)
     */
    public Player getTarget(CommandSender sender, String name, Cmd cmd, boolean inform, boolean others) {
	// Goes through getUser first, so the nick name lookup and the .others check apply to targets
	// as well.
	CMIUser user = getUser(sender, name, cmd, inform, others);
	Player target = user == null ? null : user.getPlayer();
	// A user that exists but yields no Player gets the same "no player" message as an unknown
	// name, when inform is set.
	if (target == null && user != null && inform)
	    LC.info_NoPlayer.sendMessage(sender, "[name]", name);
	return target;
    }

    public CMIUser getUser(CommandSender sender, String name, Cmd cmd) {
	return getUser(sender, name, cmd, true, true);
    }

    public CMIUser getUser(CommandSender sender, String name, Cmd cmd, boolean others) {
	return getUser(sender, name, cmd, true, others);
    }

    /**
     * Like getTarget, but gives the user: any user the plug-in knows, online or not.
     */
    public CMIUser getUser(CommandSender sender, String name, Cmd cmd, boolean inform, boolean others) {
	// With no name the sender targets itself. The console has no user, so it gets null, and no
	// message is sent in that case.
	if (name == null)
	    return sender instanceof Player ? getPlayerManager().getUser((Player) sender) : null;
	// The exact name is tried first; the nick name is only looked up when that finds nobody.
	CMIUser user = getPlayerManager().getUser(name);
	// A nick name (colours ignored) names its user too
	if (user == null)
	    user = getPlayerManager().getUser(getNickNameManager().whoUsesName(name));
	if (user == null) {
	    if (inform)
		LC.info_NoPlayer.sendMessage(sender, "[name]", name);
	    return null;
	}
	// The .others check is skipped when others is false, when cmd is null, for the console, and
	// for a player naming itself. Otherwise the command's simple class name is passed to
	// command_$1_others, and inform decides whether hasPermission tells the sender.
	if (others && cmd != null && sender instanceof Player && !((Player) sender).getUniqueId().equals(user.getUniqueId())
	    && !PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, inform, cmd.getClass().getSimpleName())) {
	    // No "no player" message here; any message about the missing permission comes from
	    // hasPermission.
	    return null;
	}
	return user;
    }

    public void ShowPagination(CommandSender sender, PageInfo pi, String command) {
	pi.autoPagination(sender, command);
    }

    public void ShowPagination(CommandSender sender, PageInfo pi, String command, String pagePrefix) {
	pi.autoPagination(sender, command, pagePrefix);
    }

    /**
     * Prints debug values to the console.
     */
    public void d(Object... values) {
	// Arrays.toString puts every value on one line; for example, d("x", 5) prints "[CMI] &7[debug]
	// [x, 5]".
	consoleMessage("&7[debug] " + Arrays.toString(values));
    }

    // Game adapter

    /**
     * The id that stands for the server itself (the console) where a player's id is kept, as the
     * creator of a warp.
     */
    public UUID getServerUUID() {
	// Always returns the same instance, so stored ids can be compared with it using equals.
	return SERVER_UUID;
    }

    /**
     * Whether the enable has run to its end.
     */
    public boolean isFullyLoaded() {
	return fullyLoaded;
    }

    /**
     * The game adapter named after the running server's version: MojangMappings on a
     * Mojang-mapped server, else the class of that version, such as v1_20_R3.
     */
    public NMS getNMS() {
	// Runs the lookup once. A missing or failing adapter is reported a single time, and later
	// calls return null without trying again.
	if (!nmsLoaded) {
	    nmsLoaded = true;
	    // The class name comes from the version constant's name. For example, v1_20_R3 loads
	    // com.Quarilor.CMI.NBT.v1_20_R3 through its public no-argument constructor.
	    String name = Version.isMojangMappings() ? "MojangMappings" : Version.getCurrent().name();
	    try {
		// Throwable is caught, so linkage errors are only logged along with a missing class. nms
		// then stays null, and callers of getNMS must allow for that.
		nms = (NMS) Class.forName("com.Quarilor.CMI.NBT." + name).getConstructor().newInstance();
	    } catch (Throwable e) {
		consoleMessage("&cNo game adapter for this server version (" + name + ")");
	    }
	}
	return nms;
    }

    public Reflections getReflectionManager() {
	if (reflectionManager == null)
	    reflectionManager = new Reflections();
	return reflectionManager;
    }

    /**
     * A short alias of getReflectionManager; both return the same instance.
     */
    public Reflections getRef() {
	return getReflectionManager();
    }

    public void setDBClassloader() {
	// Gives the database manager this plug-in's class loader, creating the manager first if it
	// does not exist yet.
	getDbManager().setClassLoader(getClassLoader());
    }

    // Managers

    public Config getConfigManager() {
	// Made on first call and kept for the plug-in's life. The getters below follow the same
	// pattern unless a comment says otherwise.
	if (configManager == null)
	    configManager = new Config(this);
	return configManager;
    }

    public PlayerManager getPlayerManager() {
	// The listeners call this on every event they handle, so the first such event creates the
	// player manager if start-up has not already done so.
	if (playerManager == null)
	    playerManager = new PlayerManager(this);
	return playerManager;
    }

    public CommandsHandler getCommandManager() {
	if (commandManager == null)
	    commandManager = new CommandsHandler(this);
	return commandManager;
    }

    public TabComplete getTab() {
	if (tab == null)
	    tab = new TabComplete(this);
	return tab;
    }

    public Lag getLagMeter() {
	if (lagMeter == null)
	    lagMeter = new Lag();
	return lagMeter;
    }

    private com.Quarilor.CMI.utils.FindLastOnline findLastOnline;

    /**
     * Its field is declared just above the getter rather than in the block at the top, but it
     * works the same way.
     */
    public com.Quarilor.CMI.utils.FindLastOnline getFindLastOnline() {
	if (findLastOnline == null)
	    findLastOnline = new com.Quarilor.CMI.utils.FindLastOnline(this);
	return findLastOnline;
    }

    public VersionChecker getVersionCheckManager() {
	if (versionCheckManager == null)
	    versionCheckManager = new VersionChecker(this);
	return versionCheckManager;
    }

    /**
     * Nothing is kept here; each call asks the CMILib instance for its GUI manager.
     */
    public GUIManager getGUIManager() {
	return CMILib.getInstance().getGUIManager();
    }

    public Util getUtilManager() {
	if (utilManager == null)
	    utilManager = new Util(this);
	return utilManager;
    }

    public TimeManager getTimeManager() {
	if (timeManager == null)
	    timeManager = new TimeManager(this);
	return timeManager;
    }

    /**
     * SortingManager is built without a plug-in reference, unlike most of the managers here.
     */
    public SortingManager getSortingManager() {
	if (sortingManager == null)
	    sortingManager = new SortingManager();
	return sortingManager;
    }

    public AliasManager getAliasManager() {
	if (aliasManager == null)
	    aliasManager = new AliasManager(this);
	return aliasManager;
    }

    public ArmorStandManager getArmorStandManager() {
	if (armorStandManager == null)
	    armorStandManager = new ArmorStandManager(this);
	return armorStandManager;
    }

    public AfkManager getAfkManager() {
	if (afkManager == null)
	    afkManager = new AfkManager(this);
	return afkManager;
    }

    public AnimationManager getAnimationManager() {
	if (animationManager == null)
	    animationManager = new AnimationManager(this);
	return animationManager;
    }

    public BungeeCordManager getBungeeCordManager() {
	if (bungeeCordManager == null)
	    bungeeCordManager = new BungeeCordManager(this);
	return bungeeCordManager;
    }

    public ChatManager getChatManager() {
	if (chatManager == null)
	    chatManager = new ChatManager(this);
	return chatManager;
    }

    public ChatFilterManager getChatFilterManager() {
	if (chatFilterManager == null)
	    chatFilterManager = new ChatFilterManager(this);
	return chatFilterManager;
    }

    public ChatFormatManager getChatFormatManager() {
	if (chatFormatManager == null)
	    chatFormatManager = new ChatFormatManager(this);
	return chatFormatManager;
    }

    public CooldownManager getCooldownManager() {
	if (cooldownManager == null)
	    cooldownManager = new CooldownManager(this);
	return cooldownManager;
    }

    public CommandCostManager getCommandCostManager() {
	if (commandCostManager == null)
	    commandCostManager = new CommandCostManager(this);
	return commandCostManager;
    }

    public WarmUpManager getWarmUpManager() {
	if (warmUpManager == null)
	    warmUpManager = new WarmUpManager(this);
	return warmUpManager;
    }

    public ItemManager getItemManager() {
	if (itemManager == null)
	    itemManager = new ItemManager(this);
	return itemManager;
    }

    public CustomNBTManager getCustomNBTManager() {
	if (customNBTManager == null)
	    customNBTManager = new CustomNBTManager(this);
	return customNBTManager;
    }

    public CTextManager getCTextManager() {
	if (cTextManager == null)
	    cTextManager = new CTextManager(this);
	return cTextManager;
    }

    public DBManager getDbManager() {
	// Shared by onDisable and setDBClassloader; whichever of them runs first creates the manager.
	if (dbManager == null)
	    dbManager = new DBManager(this);
	return dbManager;
    }

    public DeathMessageManager getDeathMessageManager() {
	if (deathMessageManager == null)
	    deathMessageManager = new DeathMessageManager(this);
	return deathMessageManager;
    }

    public DialogManager getDialogManager() {
	if (dialogManager == null)
	    dialogManager = new DialogManager(this);
	return dialogManager;
    }

    public DiscordSRVManager getDiscordSRVManager() {
	if (discordSRVManager == null)
	    discordSRVManager = new DiscordSRVManager(this);
	return discordSRVManager;
    }

    public DynMapManager getDynMapManager() {
	if (dynMapManager == null)
	    dynMapManager = new DynMapManager(this);
	return dynMapManager;
    }

    public EconomyManager getEconomyManager() {
	if (economyManager == null)
	    economyManager = new EconomyManager(this);
	return economyManager;
    }

    public EnchantManager getEnchantManager() {
	if (enchantManager == null)
	    enchantManager = new EnchantManager(this);
	return enchantManager;
    }

    public EventActionManager getEventActionManager() {
	if (eventActionManager == null)
	    eventActionManager = new EventActionManager(this);
	return eventActionManager;
    }

    public IpManager getIpManager() {
	if (ipManager == null)
	    ipManager = new IpManager(this);
	return ipManager;
    }

    public LookupService getLookupService() {
	if (lookupService == null)
	    lookupService = new LookupService(this);
	return lookupService;
    }

    public HologramManager getHologramManager() {
	// This is the first hologram manager. getHologramManager_v2 below keeps a separate instance in
	// its own field.
	if (hologramManager == null)
	    hologramManager = new HologramManager(this);
	return hologramManager;
    }

    private com.Quarilor.CMI.Modules.Holograms_v2.HologramManager_v2 hologramManager_v2;

    public com.Quarilor.CMI.Modules.Holograms_v2.HologramManager_v2 getHologramManager_v2() {
	// onDisable stops this manager only when this getter has already created it, because it checks
	// the field directly.
	if (hologramManager_v2 == null)
	    hologramManager_v2 = new com.Quarilor.CMI.Modules.Holograms_v2.HologramManager_v2(this);
	return hologramManager_v2;
    }

    private com.Quarilor.CMI.Modules.Signs.SignGUIManager signGUIManager;

    public com.Quarilor.CMI.Modules.Signs.SignGUIManager getSignGUIManager() {
	if (signGUIManager == null)
	    signGUIManager = new com.Quarilor.CMI.Modules.Signs.SignGUIManager(this);
	return signGUIManager;
    }

    /**
     * Moves a file of the data folder to a new path in it (folders made as needed) when it exists
     * there and nothing is at the new path yet.
     */
    public void safeRenameFile(String from, String to) {
	// Both paths are relative to the data folder. For example, safeRenameFile("a.yml",
	// "Saved/a.yml") moves a.yml into the Saved subfolder.
	java.io.File source = new java.io.File(getDataFolder(), from);
	java.io.File target = new java.io.File(getDataFolder(), to);
	// A missing source, a folder at the source path, or anything already at the target leaves both
	// untouched, so an existing file is never replaced.
	if (!source.isFile() || target.exists())
	    return;
	// Parent folders are made first, because File.renameTo does not create them.
	target.getParentFile().mkdirs();
	source.renameTo(target);
    }

    private com.Quarilor.CMI.Modules.Selection.SelectionManager selectionManager;

    public com.Quarilor.CMI.Modules.Selection.SelectionManager getSelectionManager() {
	if (selectionManager == null)
	    selectionManager = new com.Quarilor.CMI.Modules.Selection.SelectionManager(this);
	return selectionManager;
    }

    /**
     * Returns the public injector field as it is, without creating anything; it is null until
     * assigned.
     */
    public PacketInjector getPacketInjector() {
	return injector;
    }

    public HomeManager getHomeManager() {
	if (homeManager == null)
	    homeManager = new HomeManager(this);
	return homeManager;
    }

    private com.Quarilor.CMI.Modules.Citizens.CitizensManager citizensManager;

    public com.Quarilor.CMI.Modules.Citizens.CitizensManager getCitizensManager() {
	if (citizensManager == null)
	    citizensManager = new com.Quarilor.CMI.Modules.Citizens.CitizensManager(this);
	return citizensManager;
    }

    public InteractiveCommandManager getInteractiveCommandManager() {
	// Also reached from onDisable, which reads its save id at shutdown.
	if (interactiveCommandManager == null)
	    interactiveCommandManager = new InteractiveCommandManager(this);
	return interactiveCommandManager;
    }

    public EnderChestManager getEnderChestManager() {
	if (enderChestManager == null)
	    enderChestManager = new EnderChestManager(this);
	return enderChestManager;
    }

    public RegChestManager getRegChestManager() {
	if (regChestManager == null)
	    regChestManager = new RegChestManager(this);
	return regChestManager;
    }

    public JailManager getJailManager() {
	if (jailManager == null)
	    jailManager = new JailManager(this);
	return jailManager;
    }

    private WarningManager warningManager;

    /**
     * Declared here among the getters, but it works like the ones above.
     */
    public WarningManager getWarningManager() {
	if (warningManager == null)
	    warningManager = new WarningManager(this);
	return warningManager;
    }

    public KitsManager getKitsManager() {
	if (kitsManager == null)
	    kitsManager = new KitsManager(this);
	return kitsManager;
    }

    public NickNameManager getNickNameManager() {
	if (nickNameManager == null)
	    nickNameManager = new NickNameManager(this);
	return nickNameManager;
    }

    public ParticleManager getParticleManager() {
	if (particleManager == null)
	    particleManager = new ParticleManager(this);
	return particleManager;
    }

    public PermissionsManager getPermissionsManager() {
	if (permissionsManager == null)
	    permissionsManager = new PermissionsManager(this);
	return permissionsManager;
    }

    public Placeholder getPlaceholderAPIManager() {
	// The placeholder manager is made on first call, like the rest; nothing here checks whether a
	// placeholder plug-in is installed.
	if (placeholderAPIManager == null)
	    placeholderAPIManager = new Placeholder(this);
	return placeholderAPIManager;
    }

    public PlayTimeManager getPlayTimeManager() {
	if (playTimeManager == null)
	    playTimeManager = new PlayTimeManager(this);
	return playTimeManager;
    }

    public PlayTimeRewardManager getPlayTimeRewardManager() {
	if (playTimeRewardManager == null)
	    playTimeRewardManager = new PlayTimeRewardManager(this);
	return playTimeRewardManager;
    }

    public PlayerOptionsManager getPlayerOptionsManager() {
	if (playerOptionsManager == null)
	    playerOptionsManager = new PlayerOptionsManager(this);
	return playerOptionsManager;
    }

    private com.Quarilor.CMI.Modules.FlightCharge.FlightChargeManager flightChargeManager;

    public com.Quarilor.CMI.Modules.FlightCharge.FlightChargeManager getFlightChargeManager() {
	// Field and getter sit together here, like the other later additions, and behave like the
	// top-block managers.
	if (flightChargeManager == null)
	    flightChargeManager = new com.Quarilor.CMI.Modules.FlightCharge.FlightChargeManager(this);
	return flightChargeManager;
    }

    public PortalManager getPortalManager() {
	if (portalManager == null)
	    portalManager = new PortalManager(this);
	return portalManager;
    }

    public PurgeManager getPurgeManager() {
	if (purgeManager == null)
	    purgeManager = new PurgeManager(this);
	return purgeManager;
    }

    public RankManager getRankManager() {
	if (rankManager == null)
	    rankManager = new RankManager(this);
	return rankManager;
    }

    public RecipeManager getRecipeManager() {
	if (recipeManager == null)
	    recipeManager = new RecipeManager(this);
	return recipeManager;
    }

    public RegionManager getRegionManager() {
	if (regionManager == null)
	    regionManager = new RegionManager(this);
	return regionManager;
    }

    public RepairManager getRepairManager() {
	if (repairManager == null)
	    repairManager = new RepairManager(this);
	return repairManager;
    }

    private com.Quarilor.CMI.Modules.Scavenge.ScavengeManager scavengeManager;

    public com.Quarilor.CMI.Modules.Scavenge.ScavengeManager getScavengeManager() {
	if (scavengeManager == null)
	    scavengeManager = new com.Quarilor.CMI.Modules.Scavenge.ScavengeManager(this);
	return scavengeManager;
    }

    private com.Quarilor.CMI.Modules.PlayerCombat.PlayerCombatManager playerCombatManager;

    public com.Quarilor.CMI.Modules.PlayerCombat.PlayerCombatManager getPlayerCombatManager() {
	if (playerCombatManager == null)
	    playerCombatManager = new com.Quarilor.CMI.Modules.PlayerCombat.PlayerCombatManager(this);
	return playerCombatManager;
    }

    private com.Quarilor.CMI.Modules.SavedInv.SavedInventoryManager savedInventoryManager;

    public com.Quarilor.CMI.Modules.SavedInv.SavedInventoryManager getSavedInventoryManager() {
	if (savedInventoryManager == null)
	    savedInventoryManager = new com.Quarilor.CMI.Modules.SavedInv.SavedInventoryManager(this);
	return savedInventoryManager;
    }

    private com.Quarilor.CMI.Modules.Scan.ScanManager scanManager;

    public com.Quarilor.CMI.Modules.Scan.ScanManager getScanManager() {
	if (scanManager == null)
	    scanManager = new com.Quarilor.CMI.Modules.Scan.ScanManager(this);
	return scanManager;
    }

    public SavedItemManager getSavedItemManager() {
	if (savedItemManager == null)
	    savedItemManager = new SavedItemManager(this);
	return savedItemManager;
    }

    public SchedulerManager getSchedulerManager() {
	// Made on first call like the others; nothing here starts any scheduled work.
	if (schedulerManager == null)
	    schedulerManager = new SchedulerManager(this);
	return schedulerManager;
    }

    public SignManager getSignManager() {
	if (signManager == null)
	    signManager = new SignManager(this);
	return signManager;
    }

    public SkinManager getSkinManager() {
	if (skinManager == null)
	    skinManager = new SkinManager(this);
	return skinManager;
    }

    public SpawnerChargesManager getSpawnerChargesManager() {
	if (spawnerChargesManager == null)
	    spawnerChargesManager = new SpawnerChargesManager(this);
	return spawnerChargesManager;
    }

    public SpecializedCommandManager getSpecializedCommandManager() {
	if (specializedCommandManager == null)
	    specializedCommandManager = new SpecializedCommandManager(this);
	return specializedCommandManager;
    }

    public StatsManager getStatsManager() {
	if (statsManager == null)
	    statsManager = new StatsManager(this);
	return statsManager;
    }

    public TabListManager getTabListManager() {
	if (tabListManager == null)
	    tabListManager = new TabListManager(this);
	return tabListManager;
    }

    public RandomTeleportationManager getRandomTeleportationManager() {
	if (randomTeleportationManager == null)
	    randomTeleportationManager = new RandomTeleportationManager(this);
	return randomTeleportationManager;
    }

    public TeleportHandler getTeleportHandler() {
	// TeleportHandler, TeleportManager and RandomTeleportationManager each have their own field
	// and instance.
	if (teleportHandler == null)
	    teleportHandler = new TeleportHandler(this);
	return teleportHandler;
    }

    public TeleportManager getTeleportManager() {
	if (teleportManager == null)
	    teleportManager = new TeleportManager(this);
	return teleportManager;
    }

    public PatrolManager getPatrolManager() {
	if (patrolManager == null)
	    patrolManager = new PatrolManager(this);
	return patrolManager;
    }

    public TimedCommandManager getTimedCommandManager() {
	if (timedCommandManager == null)
	    timedCommandManager = new TimedCommandManager(this);
	return timedCommandManager;
    }

    public TotemManager getTotemManager() {
	if (totemManager == null)
	    totemManager = new TotemManager(this);
	return totemManager;
    }

    public VanishManager getVanishManager() {
	if (vanishManager == null)
	    vanishManager = new VanishManager(this);
	return vanishManager;
    }

    public WarpManager getWarpManager() {
	if (warpManager == null)
	    warpManager = new WarpManager(this);
	return warpManager;
    }

    private com.Quarilor.CMI.Modules.Votifier.VotifierManager votifierManager;

    public com.Quarilor.CMI.Modules.Votifier.VotifierManager getVotifierManager() {
	// Built on first call whether or not a vote plug-in is present; nothing here checks for one.
	if (votifierManager == null)
	    votifierManager = new com.Quarilor.CMI.Modules.Votifier.VotifierManager(this);
	return votifierManager;
    }

    // World tools

    private com.Quarilor.CMI.Modules.ChunkFix.ChunkFixManager chunkFixManager;
    private com.Quarilor.CMI.Modules.ChunkPreview.ChunkPreview chunkPreviewManager;
    private com.Quarilor.CMI.Modules.FindBiome.FindBiomeManager findBiomeManager;
    private com.Quarilor.CMI.Modules.LightFix.LightFixManager lightFixManager;
    private com.Quarilor.CMI.Modules.Mirror.MirrorManager mirrorManager;
    private com.Quarilor.CMI.Modules.tp.Teleportations teleportations;
    private com.Quarilor.CMI.Modules.UnloadChunks.UnloadChunksManager unloadChunksManager;
    private com.Quarilor.CMI.Modules.ViewRange.ViewRangeManager viewRangeManager;

    /**
     * The world-tool getters lock this CMI object, so concurrent first calls produce a single
     * manager. They share that lock with one another.
     */
    public synchronized com.Quarilor.CMI.Modules.ChunkFix.ChunkFixManager getChunkFixManager() {
	if (chunkFixManager == null)
	    chunkFixManager = new com.Quarilor.CMI.Modules.ChunkFix.ChunkFixManager(this);
	return chunkFixManager;
    }

    public synchronized com.Quarilor.CMI.Modules.ChunkPreview.ChunkPreview getChunkPreviewManager() {
	if (chunkPreviewManager == null)
	    chunkPreviewManager = new com.Quarilor.CMI.Modules.ChunkPreview.ChunkPreview(this);
	return chunkPreviewManager;
    }

    public synchronized com.Quarilor.CMI.Modules.FindBiome.FindBiomeManager getFindBiomeManager() {
	if (findBiomeManager == null)
	    findBiomeManager = new com.Quarilor.CMI.Modules.FindBiome.FindBiomeManager(this);
	return findBiomeManager;
    }

    public synchronized com.Quarilor.CMI.Modules.LightFix.LightFixManager getLightFixManager() {
	if (lightFixManager == null)
	    lightFixManager = new com.Quarilor.CMI.Modules.LightFix.LightFixManager(this);
	return lightFixManager;
    }

    public synchronized com.Quarilor.CMI.Modules.Mirror.MirrorManager getMirrorManager() {
	if (mirrorManager == null)
	    mirrorManager = new com.Quarilor.CMI.Modules.Mirror.MirrorManager(this);
	return mirrorManager;
    }

    /**
     * Separate from getTeleportManager and getTeleportHandler, with its own field and instance.
     */
    public synchronized com.Quarilor.CMI.Modules.tp.Teleportations getTeleportations() {
	if (teleportations == null)
	    teleportations = new com.Quarilor.CMI.Modules.tp.Teleportations(this);
	return teleportations;
    }

    public synchronized com.Quarilor.CMI.Modules.UnloadChunks.UnloadChunksManager getUnloadChunksManager() {
	if (unloadChunksManager == null)
	    unloadChunksManager = new com.Quarilor.CMI.Modules.UnloadChunks.UnloadChunksManager(this);
	return unloadChunksManager;
    }

    public synchronized com.Quarilor.CMI.Modules.ViewRange.ViewRangeManager getViewRangeManager() {
	if (viewRangeManager == null)
	    viewRangeManager = new com.Quarilor.CMI.Modules.ViewRange.ViewRangeManager(this);
	return viewRangeManager;
    }

    /** Whether the ProtocolLib plug-in is on the server. */
    public boolean isUseProtocollib() {
	// Asks the plugin manager on each call and caches nothing, so the answer reflects the plug-ins
	// loaded at that moment.
	return getServer().getPluginManager().getPlugin("ProtocolLib") != null;
    }

    /** The player's view distance in chunks; the server's with no player. */
    public int getViewRange(Player player) {
	// With a null player this gives the server-wide value; for example, a server set to view
	// distance 10 returns 10.
	return player == null ? Bukkit.getViewDistance() : player.getViewDistance();
    }

    public WorthManager getWorthManager() {
	// Not synchronized, even though it sits after the world tools.
	if (worthManager == null)
	    worthManager = new WorthManager(this);
	return worthManager;
    }

    // Messages and chat

    private net.Quarilor.CMILib.ActionBar.CMIActionBar actionBar;
    private com.Quarilor.CMI.Modules.ChatTag.TagManager tagManager;
    private com.Quarilor.CMI.utils.NamesChecker namesChecker;
    private com.Quarilor.CMI.Modules.BossBar.BossBarManager bossBarManager;

    public net.Quarilor.CMILib.ActionBar.CMIActionBar getActionBar() {
	// CMIActionBar is built without a plug-in reference.
	if (actionBar == null)
	    actionBar = new net.Quarilor.CMILib.ActionBar.CMIActionBar();
	return actionBar;
    }

    public com.Quarilor.CMI.Modules.ChatTag.TagManager getTagManager() {
	if (tagManager == null) {
	    // Unlike the other getters, this one also loads the tag data at once, so the first caller
	    // gets a manager that is already loaded.
	    tagManager = new com.Quarilor.CMI.Modules.ChatTag.TagManager(this);
	    tagManager.load();
	}
	return tagManager;
    }

    public com.Quarilor.CMI.utils.NamesChecker getNamesChecker() {
	if (namesChecker == null)
	    namesChecker = new com.Quarilor.CMI.utils.NamesChecker(this);
	return namesChecker;
    }

    public com.Quarilor.CMI.Modules.BossBar.BossBarManager getBossBarManager() {
	// The last of the plain lazy getters; like the others, it is created on first use and never
	// reset here.
	if (bossBarManager == null)
	    bossBarManager = new com.Quarilor.CMI.Modules.BossBar.BossBarManager(this);
	return bossBarManager;
    }
}
