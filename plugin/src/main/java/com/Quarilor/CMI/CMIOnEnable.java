/*
 * Runs the plugin's startup sequence. init stores the plugin instance and start time, prints a
 * console banner, creates data subfolders and checks for the required library, downloading it if
 * absent. It then starts an asynchronous locale download and initializes hooks, managers, default
 * files, the database connection, the command and event listeners, in an order where later steps
 * read state set by earlier ones. Many managers are reached through plugin getters whose result is
 * discarded, only so they get created at that point. Failures in several optional steps are caught
 * and printed so the rest of startup goes on.
 */
package com.Quarilor.CMI;

import com.Quarilor.CMI.AllListeners.ArmorChangeListener;
import com.Quarilor.CMI.AllListeners.ArmorChangeListener1_9;
import com.Quarilor.CMI.AllListeners.GlicthListeners;
import com.Quarilor.CMI.AllListeners.MobExpirationListener;
import com.Quarilor.CMI.AllListeners.NameChangeListener;
import com.Quarilor.CMI.AllListeners.PlayerCanvasEventListener;
import com.Quarilor.CMI.AllListeners.PlayerFoliaEventListener;
import com.Quarilor.CMI.AllListeners.PlayerListeners;
import com.Quarilor.CMI.AllListeners.PlayerListeners1_8;
import com.Quarilor.CMI.AllListeners.UserEvents;
import com.Quarilor.CMI.Containers.CMIPlayerConnection;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.CustomEventTrigers.AnvilListener;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Alias.AliasTabCompListener_1_13_older;
import com.Quarilor.CMI.Modules.Alias.AliasTabCompListener_1_14_never;
import com.Quarilor.CMI.Modules.Alias.onPreprocessCommand;
import com.Quarilor.CMI.Modules.Alias.onServerPreprocessCommand;
import com.Quarilor.CMI.Modules.Animations.AnimationListener;
import com.Quarilor.CMI.Modules.Animations.AnimationListener1_21;
import com.Quarilor.CMI.Modules.Backup.CMIBackUpManager;
import com.Quarilor.CMI.Modules.ChatFilter.ChatFilterListener;
import com.Quarilor.CMI.Modules.ChatFormat.ChatFormatListener;
import com.Quarilor.CMI.Modules.ChatHandling.CMIAsyncChatListener;
import com.Quarilor.CMI.Modules.CustomText.CTextEditorListener;
import com.Quarilor.CMI.Modules.DynMap.DynMapListener;
import com.Quarilor.CMI.Modules.Hooks.CMIHookType;
import com.Quarilor.CMI.Modules.Homes.HomeListener;
import com.Quarilor.CMI.Modules.InvEndEditor.EnderChestListener;
import com.Quarilor.CMI.Modules.InvRegEditor.RegChestListener;
import com.Quarilor.CMI.Modules.ModuleHandling.CMIModule;
import com.Quarilor.CMI.Modules.ModuleHandling.CMIModuleManager;
import com.Quarilor.CMI.Modules.NickName.NickNameListener;
import com.Quarilor.CMI.Modules.Packets.PacketInjector;
import com.Quarilor.CMI.Modules.Packets.PacketPlayerListeners;
import com.Quarilor.CMI.Modules.Repair.RepairListener;
import com.Quarilor.CMI.Modules.SavedInv.SaveInvListener;
import com.Quarilor.CMI.Modules.Teleportations.InvulnerabilityListener;
import com.Quarilor.CMI.Modules.Worlds.CMIWorldListener;
import com.Quarilor.CMI.Modules.Worth.WorthListener;
import com.Quarilor.CMI.utils.CMIEncoder;
import com.Quarilor.CMI.utils.CMIThread;
import com.Quarilor.CMI.utils.FileDownloader;
import com.Quarilor.CMI.utils.ServerLinksManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Locale.YmlMaker;
import net.Quarilor.CMILib.Messages.CMIMessages;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scoreboard.Team;

/**
 * Holds only static members and is used through init, which the plugin calls with itself.
 */
public class CMIOnEnable {
    /**
     * Banner printed when Version.isPaper() is true; each line goes through CMIChatColor.translate
     * so the ampersand codes become colors.
     */
    static List<String> logo = new ArrayList<>(Arrays.asList("&7_______________________________________________________", " ", "&7 ██████&8╗&f███&8╗   &f███&8╗&7██&8╗", "&7██&8╔════╝&f████&8╗ &f████&8║&7██&8║", "&7██&8║     &f██&8╔&f████&8╔&f██&8║&7██&8║", "&7██&8║     &f██&8║╚&f██&8╔╝&f██&8║&7██&8║", "&8╚&7██████&8╗&f██&8║ ╚═╝ &f██&8║&7██&8║", "&8 ╚═════╝╚═╝     ╚═╝╚═╝", "&7_______________________________________________________"));

    /**
     * Plain-text banner printed on every other server type, also passed through translate.
     */
    static List<String> SpigotLogo = new ArrayList<>(Arrays.asList("_______________________________________________________",
            "   ______  ____    ____  _____  ",
            " .' ___  ||_   \\  /   _||_   _| ",
            "/ .'   \\_|  |   \\/   |    | |   ",
            "| |         | |\\  /| |    | |   ",
            "\\ `.___.'\\ _| |_\\/_| |_  _| |_  ",
            " `.____ .'|_____||_____||_____| ",
            "_______________________________________________________"));

    /**
     * Printed after the banner, only when Version.isFolia() reports true.
     */
    static List<String> FoliaError = new ArrayList<>(Arrays.asList("_______________________________________________________",
            "_ &5Folia server detected.", "_______________________________________________________"));

    @SuppressWarnings("deprecation")
    private static int requiredCMILibVersion = 1050203;

    private static final String slastCMILibVersion = "1.5.2.3";
    /**
     * Builds the library jar's file name, its download path and the missing-library console
     * warning.
     */
    private static final String srequiredCMILibVersion = "1.5.2.3";

    public static int cmiLibId = 87610;

    /**
     * Runs on CMIThread's executor rather than the calling thread, so init returns before any
     * locale file has been checked or fetched.
     */
    public static void defaultLocaleDownloader() {

	CompletableFuture.runAsync(() -> {

	    Long start = System.currentTimeMillis();

	    try {

		// Only these codes are fetched, and a code whose Locale file already exists in
		// Translations is skipped, so existing translations are not overwritten.
		List<String> locales = Arrays.asList("CN", "CZ", "DE", "ES", "FR", "IT", "LT", "NO", "PL", "RU", "SK", "SL", "TR", "UA", "ZH", "KO", "JA", "BR");

		String lastMissing = null;

		// Stays true when config.yml is absent, when it lacks LanguageDownload, or when reading it
		// throws, since the catch only prints the trace.
		boolean download = true;
		try {
		    File file = new File(CMI.getInstance().getDataFolder(), "config.yml");
		    if (file.isFile()) {
			download = YamlConfiguration.loadConfiguration(file).getBoolean("LanguageDownload", true);
		    }
		} catch (Throwable e) {
		    e.printStackTrace();
		}

		if (!download) {
		    // Returning here leaves the lambda, so the timing message at its end is not logged
		    // when downloads are disabled.
		    return;
		}

		// Leaves lastMissing as the last missing code in list order, e.g. with only DE and PL
		// missing it ends as PL; it stays null when nothing is missing.
		for (String as : locales) {
		    if (!new File(CMI.getInstance().getDataFolder() + File.separator + "Translations", "Locale_" + as + ".yml").isFile())
			lastMissing = as;
		}

		// Copied into a variable that is never reassigned so the anonymous downloader below can
		// capture it; lastMissing itself is reassigned in the loop.
		String fallback = lastMissing;

		for (String locale : locales) {

		    File file = new File(CMI.getInstance().getDataFolder() + File.separator + "Translations", "Locale_" + locale + ".yml");

		    if (file.isFile())
			continue;

		    new FileDownloader() {
			@Override
			public void afterDownload() {
			    CMI.getInstance().consoleMessage("Downloaded Locale_" + locale + ".yml file");
			    // Only the callback for the fallback locale reloads the language, so the reload
			    // happens once instead of once per downloaded file.
			    if (fallback != null && locale.equalsIgnoreCase(fallback))
				CMI.getInstance().getConfigManager().reloadLanguage();
			}
		    }.downloadUsingStream("https://translations.example/CMI/master/Translations/Locale_" + locale + ".yml", file.getPath());
		}

	    } catch (Throwable e) {
		e.printStackTrace();
	    }

	    CMI.getInstance().loadMessage("-", "locale download", System.currentTimeMillis() - start);

	}, CMIThread.getExecutor());

    }

    /**
     * Only warns; the download itself is attempted by libDownloader, which init calls right after
     * this.
     */
    private static void libCheck() {
	if (Bukkit.getPluginManager().getPlugin("CMILib") == null) {
	    CMI.getInstance().consoleMessage("&cPlugin requires CMILib (" + srequiredCMILibVersion + ") version to work properly. We will try to download it automatically. If not successful please download it manually from https://downloads.example/CMILib/CMILib" + srequiredCMILibVersion + ".jar");
	    CMI.getInstance().consoleMessage("&cAfter download please restart server");
	}
    }

    private static void libDownloader() {

	if (Bukkit.getPluginManager().getPlugin("CMILib") != null)
	    return;
	// The jar is written to the parent of the plugin's data folder, next to the plugin's own
	// folder, which is why the callbacks ask for a restart.
	File file = new File(CMI.getInstance().getDataFolder().getParent(), "CMILib" + srequiredCMILibVersion + ".jar");

	CMI.getInstance().consoleMessage("&aDownloading CMILib file.");

	new FileDownloader() {
	    @Override
	    public void afterDownload() {
		CMI.getInstance().consoleMessage("&2Downloaded CMILib file.");
		CMI.getInstance().consoleMessage("&2Please restart server for this to take full effect");
	    }

	    @Override
	    public void failedDownload() {
		CMI.getInstance().consoleMessage("&cPlugin will not work properly without CMILib plugin, please download it manually");
	    }
	}.downloadUsingStream("https://downloads.example/CMILib/CMILib" + srequiredCMILibVersion + ".jar", file.getPath());
    }

    /**
     * Returns true only when the folder was missing and mkdir succeeded; an existing folder gives
     * false, which init uses to detect a first run.
     */
    private static boolean makeDir(String dirName) {
	File userdata = new File(CMI.getInstance().getDataFolder(), dirName);
	if (!userdata.isDirectory())
	    return userdata.mkdir();
	return false;
    }

    @SuppressWarnings("deprecation")
    public static void init(CMI plugin) {

	// Set first because makeDir, the library checks and the locale downloader all reach the plugin
	// through CMI.getInstance().
	CMI.instance = plugin;

	CMI.serverStartupTime = System.currentTimeMillis();

	// Called before the isPaper and isFolia checks below; its return value is not used here.
	Version.getCurrent();

	List<String> logoCode = Version.isPaper() ? logo : SpigotLogo;

	for (String one : logoCode) {
	    CMIMessages.consoleMessage(CMIChatColor.translate(one));
	}

	if (Version.isFolia()) {
	    for (String one : FoliaError) {
		CMIMessages.consoleMessage(CMIChatColor.translate(one));
	    }
	}
	makeDir("Images");

	makeDir("Settings");

	makeDir("Saves");

	boolean firstRun = false;

	// firstRun is true only when the Dialogs folder was newly created, so the example dialogs are
	// written once; deleting that folder makes the next start count as a first run again.
	if (makeDir("Dialogs")) {
	    firstRun = true;
	}

	makeDir("Logs");

	makeDir("Kits");

	makeDir("Translations");
	// Runs after Translations has been created just above.
	plugin.getDeathMessageManager().relocateDeathMessageLocaleFiles();

	if (Version.isPaper()) {
	    try {
		CMI.getInstance().consoleMessage("&3Integrating &5PaperSpigot &3async methods");
	    } catch (Throwable e2) {
		e2.printStackTrace();
	    }
	}

	libCheck();

	libDownloader();

	defaultLocaleDownloader();

	// Remove old teams
	try {
	    // Teams on the main scoreboard whose names start with CMINP are unregistered; if listing
	    // them throws, the trace is printed and startup continues.
	    for (Team one : Bukkit.getScoreboardManager().getMainScoreboard().getTeams()) {
		if (one.getName().startsWith("CMINP"))
		    one.unregister();
	    }
	} catch (Throwable e) {
	    e.printStackTrace();
	}

	CMIHookType.Vault.init();

	CMIHookType.Citizens.init();

	CMIHookType.NoCheatPlus.init();
	CMIHookType.AureliumSkills.init();
	CMIHookType.AuraSkills.init();

	// Forcing early state initialize for back ups
	CMIBackUpManager.loadConfig();

	// Module states are loaded here, before any of the CMIModule isEnabled checks further down
	// such as cuffed, interactivecommands, jail and vanish.
	CMIModuleManager.load();

	CMIHookType.Votifier.init();

	CMIHookType.BlueMap.init();

	// Getting portal manager active
	try {
	    plugin.getPortalManager().load();
	} catch (Throwable e1) {
	    e1.printStackTrace();
	}

	try {
	    plugin.getSignManager().load();
	} catch (Throwable e1) {
	    e1.printStackTrace();
	}

	plugin.getPlayTimeManager();

	// Setting scoreboard
	plugin.scoreboard = plugin.getServer().getScoreboardManager().getMainScoreboard();

	// The default kits file is written only when no kits file exists in any of three places:
	// kits.yml in the data folder, Saves/Kits.yml or Kits/Kits.yml.
	if (!new File(plugin.getDataFolder(), "kits.yml").isFile() && !new File(plugin.getDataFolder(), "Saves" + File.separator + "Kits.yml").isFile() && !new File(plugin.getDataFolder(), "Kits" + File.separator + "Kits.yml").isFile())
	    new YmlMaker(plugin, "Kits" + File.separator + "Kits.yml").saveDefaultConfig();

	if (firstRun) {
	    new YmlMaker(plugin, "Dialogs" + File.separator + "ExampleFirst.yml").saveDefaultConfig();
	    new YmlMaker(plugin, "Dialogs" + File.separator + "ExampleSecond.yml").saveDefaultConfig();
	}

	// The same pattern follows for ranks, schedules, playtime rewards and worth: the default is
	// written only when neither the root-level file nor the Saves copy exists.
	if (!new File(plugin.getDataFolder(), "ranks.yml").isFile() && !new File(plugin.getDataFolder(), "Saves" + File.separator + "Ranks.yml").isFile())
	    new YmlMaker(plugin, "Settings" + File.separator + "Ranks.yml").saveDefaultConfig();

	if (!new File(plugin.getDataFolder(), "schedules.yml").isFile() && !new File(plugin.getDataFolder(), "Saves" + File.separator + "Schedules.yml").isFile())
	    new YmlMaker(plugin, "Settings" + File.separator + "Schedules.yml").saveDefaultConfig();

	if (!new File(plugin.getDataFolder(), "PlayTimeRewards.yml").isFile() && !new File(plugin.getDataFolder(), "Saves" + File.separator + "PlayTimeRewards.yml").isFile())
	    new YmlMaker(plugin, "Settings" + File.separator + "PlayTimeRewards.yml").saveDefaultConfig();

	if (!new File(plugin.getDataFolder(), "worth.yml").isFile() && !new File(plugin.getDataFolder(), "Saves" + File.separator + "Worth.yml").isFile())
	    new YmlMaker(plugin, "Saves" + File.separator + "Worth.yml").saveDefaultConfig();

	// rules.txt is written only when the CustomText folder is missing, so an existing folder
	// without rules.txt is left as it is.
	YmlMaker rules = new YmlMaker(plugin, "CustomText" + File.separator + "rules.txt");
	if (!new File(plugin.getDataFolder(), "CustomText").isDirectory()) {
	    rules.saveDefaultConfig();
	}

	// Lag meter
	plugin.lagTask = CMIScheduler.scheduleSyncRepeatingTask(CMI.getInstance(), plugin.getLagMeter(), 100L, 20L);

	plugin.getPermissionsManager();

	// Loading DB Manager
	plugin.getDbManager();
	// Follows getDbManager so the database manager exists before its class loader is set.
	plugin.setDBClassloader();

	plugin.getPurgeManager();

	plugin.getUtilManager();
	CMIEncoder.initialize();

	// Filling commands
	plugin.getCommandManager().fillCommands();
	plugin.getAliasManager().loadRegularAlias();

	plugin.getCTextManager().load();

	plugin.getParticleManager().loadConfig();

	plugin.getRandomTeleportationManager().loadConfig();

	// Loads the main config before Config.UseFakeOperator is read below and before the database
	// connection is checked.
	plugin.getConfigManager().load(false);

	// Clearing fake operator
	try {
	    // An opped fake operator is de-opped and saved, and its data is unloaded in a task
	    // scheduled through runTask; any exception in this block is caught without output.
	    if (Config.UseFakeOperator) {
		Player op = plugin.getPlayerManager().getFakeOperator();
		if (op.isOp()) {
		    op.setOp(false);
		    op.saveData();
		    CMIScheduler.runTask(plugin, () -> { plugin.getNMS().unloadData(op); });
		}
	    }
	} catch (Throwable e) {

	}

	plugin.getChatManager().loadConfig(false);
	plugin.getDeathMessageManager().load();
	plugin.getChatFormatManager().load();

	// On a failed connection switchDataBase picks another backend, whose name is written to
	// storage.method and the config reloaded, so the switch also applies on the next start.
	if (!plugin.getDbManager().isConnected()) {
	    CMILC.sendMessage(Bukkit.getConsoleSender(), "&cCant establish connection with (&6" + plugin.getDbManager().getDbType().name() + "&c) data base! Check your config file!");
	    plugin.getDbManager().switchDataBase();
	    CMILC.sendMessage(Bukkit.getConsoleSender(), "&cSwitching to another database system!(&6" + plugin.getDbManager().getDbType().name() + "&c)");
	    plugin.getConfigManager().ChangeConfig("storage.method", plugin.getDbManager().getDbType().name());
	    plugin.getConfigManager().reload(null);
	}

	plugin.getBungeeCordManager().initialize();

	plugin.getCommandCostManager().loadConfig(false);

	// A kits load failure prints the trace and a console message with the bug report link, and
	// startup continues.
	try {
	    plugin.getKitsManager().load();
	} catch (Throwable e) {
	    e.printStackTrace();
	    plugin.consoleMessage("&cFailed to load kits.yml file. Report about this issue at github " + CMI.bugReportLink);
	}

	plugin.getDialogManager().load();

	plugin.getRankManager().load();

	// Loading saved items
	plugin.getSavedItemManager().load();

	// Loading playtime rewards
	plugin.getPlayTimeRewardManager().load();

	plugin.getJailManager().load();

	// Player data is loaded after the database manager, jails and ranks are ready, and play times
	// are then updated from it.
	plugin.getPlayerManager().loadData();

	plugin.getPlayTimeManager().updatePlayTimes();
	plugin.getAliasManager().load();

	// getCommand returns null for a command not declared in the plugin's description, so cmi must
	// be declared there.
	plugin.getCommand("cmi").setExecutor(plugin.getCommandManager());
	plugin.getCommand("cmi").setTabCompleter(plugin.getTab());

	PluginDescriptionFile pdffile = plugin.getDescription();
	PluginManager pm = plugin.getServer().getPluginManager();

	// Registering events
	Long eventStart = System.currentTimeMillis();

	// Listener registration starts here; the time since eventStart is logged once registration is
	// done.
	pm.registerEvents(new CMIPlayerConnection(), plugin);

	pm.registerEvents(new NameChangeListener(plugin), plugin);

	pm.registerEvents(new InvulnerabilityListener(plugin), plugin);
	pm.registerEvents(new RegChestListener(plugin), plugin);
	pm.registerEvents(new CMIWorldListener(plugin), plugin);
	pm.registerEvents(new ArmorChangeListener(plugin), plugin);

	pm.registerEvents(new MobExpirationListener(plugin), plugin);

	// The async chat listener is set up and registered only on servers that Version.isTestServer()
	// reports.
	if (Version.isTestServer()) {
	    CMIAsyncChatListener chatPlayerListener = new CMIAsyncChatListener();
	    chatPlayerListener.init();
	    pm.registerEvents(chatPlayerListener, plugin);
	}

	// Each version-gated listener below is registered only when the running server passes its
	// Version check; exactly one of the two alias tab-complete listeners is registered.
	if (Version.isCurrentHigher(Version.v1_8_R3)) {
	    pm.registerEvents(new ArmorChangeListener1_9(plugin), plugin);
	}

	pm.registerEvents(new EnderChestListener(plugin), plugin);

	pm.registerEvents(new onPreprocessCommand(), plugin);

	if (Version.isCurrentHigher(Version.v1_7_R4))
	    pm.registerEvents(new onServerPreprocessCommand(), plugin);

	if (Version.isCurrentEqualOrHigher(Version.v1_14_R1))
	    pm.registerEvents(new AliasTabCompListener_1_14_never(), plugin);
	else
	    pm.registerEvents(new AliasTabCompListener_1_13_older(), plugin);

	pm.registerEvents(new SaveInvListener(plugin), plugin);

	pm.registerEvents(new UserEvents(plugin), plugin);
	if (com.Quarilor.CMI.Modules.ModuleHandling.CMIModule.cuffed.isEnabled())
	    pm.registerEvents(new com.Quarilor.CMI.AllListeners.CuffListener(plugin), plugin);

	pm.registerEvents(new PlayerListeners(plugin), plugin);
	if (Version.isCurrentEqualOrHigher(Version.v1_8_R1))
	    pm.registerEvents(new PlayerListeners1_8(plugin), plugin);

	pm.registerEvents(new NickNameListener(plugin), plugin);
	pm.registerEvents(new com.Quarilor.CMI.AllListeners.CustomMessagesListener(plugin), plugin);
	pm.registerEvents(new com.Quarilor.CMI.Modules.ChatTag.TagListener(plugin), plugin);
	pm.registerEvents(new HomeListener(plugin), plugin);
	pm.registerEvents(new com.Quarilor.CMI.Modules.SpeedTracker.CMISpeedListener(plugin), plugin);
	pm.registerEvents(new CTextEditorListener(plugin), plugin);

	try {
	    // Interactive commands are loaded before the module check that decides whether their
	    // listener is registered.
	    plugin.getInteractiveCommandManager().load();
	} catch (Throwable e) {
	    e.printStackTrace();
	}
	if (CMIModule.interactivecommands.isEnabled())
	    pm.registerEvents(new com.Quarilor.CMI.Modules.InteractiveCommand.InteractiveCommandListener(plugin), plugin);
	pm.registerEvents(new com.Quarilor.CMI.Modules.Dialogs.DialogsListener(plugin), plugin);

	// On 1.13 R1 and above the anvil listener is registered; an exception during that is printed
	// and skipped.
	try {
	    if (Version.isCurrentEqualOrHigher(Version.v1_13_R1))
		pm.registerEvents(new AnvilListener(plugin), plugin);
	} catch (Throwable e) {
	    e.printStackTrace();
	}

	pm.registerEvents(new ChatFormatListener(plugin), plugin);

	// Both animation listeners share this try, so if the first fails the 1.20 R3 one is skipped as
	// well and only a short message is logged.
	try {
	    pm.registerEvents(new AnimationListener(plugin), plugin);
	    if (Version.isCurrentEqualOrHigher(Version.v1_20_R3))
		pm.registerEvents(new AnimationListener1_21(plugin), plugin);
	} catch (Throwable e) {
	    plugin.consoleMessage("Failed to register AnimationListener");
	}

	if (Version.isFolia()) {
	    PlayerCanvasEventListener.register(plugin);
	}

	// Needs both a Folia server and 1.21.11 or above, unlike the canvas listener above, which
	// needs only Folia.
	if (Version.isFolia() && Version.isCurrentEqualOrHigher(Version.v1_21_11)) {
	    pm.registerEvents(new PlayerFoliaEventListener(), plugin);
	}

	// The dynmap hook is initialized before the manager and before its isEnabled check decides on
	// the listener.
	CMIHookType.dynmap.init();
	plugin.getDynMapManager().init();

	if (CMIHookType.dynmap.isEnabled())
	    pm.registerEvents(new DynMapListener(plugin), plugin);

	// Registered only when at least one of the two config flags is on.
	if (Config.NoCommandsInBed || Config.LimitBooks)
	    pm.registerEvents(new GlicthListeners(plugin), plugin);

	if (plugin.getRepairManager().isRSProtectCommandRepair() || plugin.getRepairManager().isRSProtectNormalRepair())
	    pm.registerEvents(new RepairListener(plugin), plugin);

	pm.registerEvents(new ChatFilterListener(plugin), plugin);

	pm.registerEvents(new WorthListener(plugin), plugin);
	pm.registerEvents(new com.Quarilor.CMI.Modules.HpBar.HpBarListener(plugin), plugin);
	pm.registerEvents(new com.Quarilor.CMI.Modules.MoneyCheque.MoneyChequeListener(plugin), plugin);

	plugin.loadMessage("-", "Registered events", System.currentTimeMillis() - eventStart);

	plugin.getPortalManager().handlePortalVisualizerUpdates();

	// On 1.8 R1 and above the packet injector is created together with its player listener; on
	// older versions plugin.injector is left unset here.
	if (Version.isCurrentEqualOrHigher(Version.v1_8_R1)) {
	    plugin.injector = new PacketInjector();
	    pm.registerEvents(new PacketPlayerListeners(plugin), plugin);
	}

	plugin.getEventActionManager().load();

	// EN is loaded in every case, and the configured Lang is loaded after it when it differs,
	// compared ignoring case.
	plugin.getConfigManager().LoadLang("EN");

	if (!plugin.getConfigManager().Lang.equalsIgnoreCase("EN"))
	    plugin.getConfigManager().LoadLang(plugin.getConfigManager().Lang);

	plugin.getDeathMessageManager();

	plugin.getWorthManager().load();
	plugin.getWorthManager().loadEnchtWorth();

	plugin.initLM();

	plugin.getWarpManager().load();

	CMIHookType.VaultPermissions.init();

	CMIHookType.PlayerVaults.init();

	CMIHookType.PlaceholderAPI.init();
	CMIHookType.MVdWPlaceholderAPI.init();
	CMIHookType.LWC.init();
	CMIHookType.mcMMO.init();
	CMIHookType.Jobs.init();

	// Purging at startup happens only when the purge manager's clean-on-start setting is on.
	if (plugin.getPurgeManager().isCleanOnStart()) {
	    CMI.getInstance().consoleMessage("Cleaning.");
	    plugin.getPurgeManager().initialize();
	}

	plugin.getTimeManager().runTimer();

	plugin.getRegionManager();

	plugin.getSchedulerManager().load();

	plugin.getLookupService();

	plugin.getHologramManager().load();
	com.Quarilor.CMI.commands.list.hologram2.registerListeners(plugin);

	ServerLinksManager.load();

	plugin.getSkinManager().load();

	if (CMIModule.totemBehavior.isEnabled()) {
	    // Starts right away and repeats every 20 ticks, only when the totem module is enabled; the
	    // task handle is not kept.
	    CMIScheduler.scheduleSyncRepeatingTask(CMI.getInstance(), () -> CMI.getInstance().getTotemManager().checkAllForTotemCd(), 0L, 20L);
	}

	plugin.getRankManager().run();
	plugin.getRankManager().autoRecheck();

	com.Quarilor.CMI.Modules.Enchants.CMIEnchantment.saveEnchants();
	plugin.getEnchantManager().loadLocale();
	plugin.getEnchantManager().loadDisabledEnchants();
	plugin.getEnchantManager().disableEnchantsOnLoad();

	// Players already online get vanish applied when that module is enabled and their name plate
	// reapplied; players without a user record are skipped.
	for (Player one : Bukkit.getOnlinePlayers()) {
	    CMIUser user = plugin.getPlayerManager().getUser(one);
	    if (user == null)
		continue;
	    if (CMIModule.vanish.isEnabled())
		plugin.getVanishManager().applyVanish(user);
	    user.reapplyNamePlate();
	}

	plugin.getDiscordSRVManager();

	if (CMIModule.jail.isEnabled()) {
	    plugin.getJailManager().recheckAllOnline();
	}

	// When stats are not yet loaded, getStatsManager is called again after the console message, at
	// this point of startup.
	if (!plugin.getStatsManager().isDataLoaded()) {
	    CMILC.sendMessage(Bukkit.getConsoleSender(), plugin.prefix + "Preloading playtimetop statistics");
	    plugin.getStatsManager();
	}

	try {
	    plugin.getRecipeManager().load();
	} catch (Throwable e) {
	    e.printStackTrace();
	}

	plugin.getArmorStandManager().load();

	// Module listeners are registered after every other listener and manager above.
	CMIModuleManager.registerListeners();

	plugin.consoleMessage("Version &7" + pdffile.getVersion() + " &3has been enabled");

	CMILC.sendMessage(Bukkit.getConsoleSender(), CMIChatColor.translate("&7_______________________________________________________"));

	// Set after all synchronous steps, while the locale download may still be running; a task
	// scheduled one tick later then sets serverLoaded.
	plugin.fullyLoaded = true;

	// Marks the server as loaded after the first tick
	CMIScheduler.runTaskLater(CMI.getInstance(), () -> plugin.serverLoaded = true, 1L);
    }

}
