// Stand-in game server: the running server (worlds, players, plug-ins, console, scheduler).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLoadOrder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.StandardMessenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The server. Everything is relative to its working folder: plugins/, world/ (player data in
 * world/playerdata/), ops.txt. The concrete class is org.bukkit.craftbukkit.CraftServer, the
 * name plug-ins look for.
 *
 * Test handle: {@link #start(File, File...)}, {@link #run(String)}, {@link #output()},
 * {@link #drainOutput()}, {@link #stop()}.
 */
public class StandInServer implements Server {
    public static final String NAME = "Paper";
    public static final String VERSION = "1.21.6-48-main@abc1234 (MC: 1.21.6)";
    public static final String BUKKIT_VERSION = "1.21.6-R0.1-SNAPSHOT";
    public static final String MINECRAFT_VERSION = "1.21.6";

    private final File workDir;
    private final Output output;
    private final Logger logger;
    private final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager;
    private final SimpleCommandMap commandMapImpl;
    private final StandInConsoleSender console;
    private final StandardMessenger messenger = new StandardMessenger();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, StandInOfflinePlayer> offline = new ConcurrentHashMap<>();
    private final Set<String> ops = Collections.synchronizedSet(new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
    private final List<String[]> pluginMessages = Collections.synchronizedList(new ArrayList<>());
    private final Server.Spigot spigot = new Server.Spigot();
    private StandInScoreboardManager scoreboardManager;
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile boolean stopping;
    private volatile boolean exitOnStop;
    private String motd = "A Minecraft Server";
    private int maxPlayers = 20;
    private int viewDistance = 10;

    protected StandInServer(File workDir, PrintStream out) {
        this.workDir = workDir.getAbsoluteFile();
        this.output = new Output(out);
        // Each server instance gets a logger of its own name that prints only through
        // ConsoleLogHandler, whereas CraftServer's getLogger gives the shared logger named
        // Minecraft.
        this.logger = Logger.getLogger("Minecraft." + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        logger.addHandler(new ConsoleLogHandler());
        this.scheduler = new StandInScheduler(this);
        this.pluginManager = new StandInPluginManager(this);
        this.commandMapImpl = new StandInCommandMap(this);
        this.console = new StandInConsoleSender(this);
    }

    // Start and stop

    /**
     * Starts a server in the folder with the given plug-in jars (every plugins/*.jar when none are
     * given) and returns once the plug-ins are enabled.
     */
    public static StandInServer start(File workDir, File... pluginJars) {
        StandInServer server = new org.bukkit.craftbukkit.CraftServer(workDir, System.out);
        server.startup(pluginJars == null ? new File[0] : pluginJars);
        return server;
    }

    void startup(File[] pluginJars) {
        if (Bukkit.getServer() != null && Bukkit.getServer() != this && Bukkit.getServer() instanceof StandInServer
            && !((StandInServer) Bukkit.getServer()).stopping)
            throw new IllegalStateException("Another server is running in this JVM");
        Bukkit.setServer(this);
        workDir.mkdirs();
        scheduler.startMainThread(() -> {
            try {
                logger.info("Starting minecraft server version " + MINECRAFT_VERSION);
                loadOps();
                loadProperties();
                loadOfflinePlayers();
                StandInRecipes.addVanilla(this);
                scoreboardManager = new StandInScoreboardManager();
                List<File> jars = new ArrayList<>(Arrays.asList(pluginJars));
                if (jars.isEmpty()) {
                    File[] found = getPluginsFolder().listFiles((d, n) -> n.endsWith(".jar"));
                    if (found != null) {
                        Arrays.sort(found);
                        jars.addAll(Arrays.asList(found));
                    }
                }
                jars.add(libraryPlugin());
                pluginManager.loadPlugins(jars);
                pluginManager.enablePlugins(PluginLoadOrder.STARTUP);
                createWorld("world", World.Environment.NORMAL);
                createWorld("world_nether", World.Environment.NETHER);
                createWorld("world_the_end", World.Environment.THE_END);
                pluginManager.enablePlugins(PluginLoadOrder.POSTWORLD);
                if (loadTypeClass() != null)
                    fireEventTyped("org.bukkit.event.server.ServerLoadEvent", new Class<?>[] { loadTypeClass() }, loadTypeStartup());
                logger.info("Done! For help, type \"help\"");
            } finally {
                started.countDown();
            }
        });
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static File libraryPlugin;

    /**
     * The library replacement as the plug-in CMILib, which a server holding the library has: a jar holding only the
     * plugin.yml beside the replacement's classes (those are the server's own, as with the DiscordSRV stand-in),
     * written once per run to a temporary file.
     */
    private static synchronized File libraryPlugin() {
        if (libraryPlugin == null) {
            try {
                File jar = File.createTempFile("CMILib", ".jar");
                jar.deleteOnExit();
                try (java.io.InputStream in = StandInServer.class.getResourceAsStream("/net/Quarilor/CMILib/plugin.yml");
                    java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(jar))) {
                    zip.putNextEntry(new java.util.zip.ZipEntry("plugin.yml"));
                    in.transferTo(zip);
                }
                libraryPlugin = jar;
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return libraryPlugin;
    }

    private static Class<?> loadTypeClass() {
        try {
            return Class.forName("org.bukkit.event.server.ServerLoadEvent$LoadType");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object loadTypeStartup() {
        Class c = loadTypeClass();
        return c == null ? null : Enum.valueOf(c, "STARTUP");
    }

    /**
     * Stops the server: disables every plug-in (onDisable), saves and removes the players, saves
     * the operators. Waits for it when called from another thread than the main one.
     */
    public void stop() {
        if (stopping) {
            awaitStopped();
            return;
        }
        if (scheduler.isPrimaryThread()) {
            shutdown();
            return;
        }
        scheduler.runOnMain(this::shutdown);
        awaitStopped();
    }

    private void awaitStopped() {
        if (scheduler.isPrimaryThread())
            return;
        try {
            stopped.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void shutdown() {
        if (stopping)
            return;
        stopping = true;
        try {
            logger.info("Stopping server");
            pluginManager.disablePlugins();
            for (StandInPlayer p : new ArrayList<>(online.values())) {
                p.saveData();
                p.setOnline(false);
            }
            online.clear();
            saveOps();
            for (StandInWorld w : worldList()) {
                try {
                    w.save();
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "Couldn't save world " + w.getName(), e);
                }
            }
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error while stopping", e);
        } finally {
            scheduler.stopMainThread(false);
            Thread finisher = new Thread(() -> {
                scheduler.stopMainThread(true);
                scheduler.shutdownAsync();
                pluginManager.clearPlugins();
                stopped.countDown();
                // The JVM exits only when exitOnStop was set, so a test process keeps running
                // after stop; a stopped CraftServer ends the process.
                if (exitOnStop)
                    System.exit(0);
            }, "Server shutdown");
            finisher.start();
        }
    }

    public boolean isStopping() {
        return stopping;
    }

    void setExitOnStop(boolean value) {
        exitOnStop = value;
    }

    /** Blocks until the server has stopped. */
    public void awaitStop() throws InterruptedException {
        stopped.await();
    }

    // Test handle

    /**
     * Runs one console line on the main thread and waits for it, for the tasks it scheduled within
     * about two ticks and for the async tasks it started.
     */
    public void run(String consoleLine) {
        try {
            java.util.concurrent.CompletableFuture<Void> done = handleConsoleLine(consoleLine);
            done.get(60, TimeUnit.SECONDS);
            if (stopping) {
                awaitStopped();
                return;
            }
            scheduler.awaitTicks(2, 5_000);
            scheduler.awaitAsyncIdle(10_000);
            scheduler.awaitTicks(1, 5_000);
        } catch (java.util.concurrent.ExecutionException e) {
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the code on the main thread, waits for it and gives its result (for tests touching the API). */
    public <T> T sync(java.util.concurrent.Callable<T> code) {
        try {
            return scheduler.callSyncMethod(null, code).get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the code on the main thread and waits for it. */
    public void sync(Runnable code) {
        sync(() -> {
            code.run();
            return null;
        });
    }

    /** Every line printed since the start. */
    public List<String> output() {
        return output.all();
    }

    /** The lines printed since the last drain. */
    public List<String> drainOutput() {
        return output.drain();
    }

    /** Waits for a printed line containing the text; null when none came in time. */
    public String awaitOutput(String contains, long timeoutMillis) throws InterruptedException {
        return output.await(contains, timeoutMillis);
    }

    /** Waits the given number of ticks. */
    public void waitTicks(int ticks) throws InterruptedException {
        scheduler.awaitTicks(ticks, ticks * 200L + 5_000);
    }

    public Output getOutput() {
        return output;
    }

    public File getWorkDir() {
        return workDir;
    }

    /** Plug-in channel messages sent so far: {recipient, channel, byte count, bytes in Base64}. */
    public List<String[]> getPluginMessages() {
        synchronized (pluginMessages) {
            return new ArrayList<>(pluginMessages);
        }
    }

    /** Sends through any online player, as the real server does; nothing goes out when nobody is online. */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // Only the first online player carries the message here, and the channel and size are not
        // validated; CraftBukkit validates the message and sends it through every online player.
        List<StandInPlayer> players = onlineList();
        if (!players.isEmpty())
            players.get(0).sendPluginMessage(source, channel, message);
    }

    public Set<String> getListeningPluginChannels() {
        return messenger.getIncomingChannels();
    }

    void recordPluginMessage(String recipient, String channel, byte[] data) {
        pluginMessages.add(new String[] { recipient, channel, String.valueOf(data == null ? 0 : data.length),
                data == null ? "" : java.util.Base64.getEncoder().encodeToString(data) });
        output.print("proxy", "<- " + recipient + " " + channel + ": " + readableFields(data));
    }

    /** The leading text fields of a channel message, joined by ", " ("..." for a binary rest). */
    private static String readableFields(byte[] data) {
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data == null ? new byte[0] : data));
        List<String> fields = new ArrayList<>();
        try {
            while (in.available() > 0) {
                String one = in.readUTF();
                if (!one.chars().allMatch(c -> c >= 32 || c == '\n')) {
                    fields.add("...");
                    break;
                }
                fields.add(one);
            }
        } catch (java.io.IOException e) {
            fields.add("...");
        }
        return String.join(", ", fields);
    }

    // Console lines

    /**
     * Handles one console line: join / quit / as / op / deop / stop, else a console command.
     * Chat of a player runs off the main thread, as on the real server; the rest on the main thread.
     */
    public java.util.concurrent.CompletableFuture<Void> handleConsoleLine(String rawLine) {
        String line = rawLine == null ? "" : rawLine.trim();
        if (line.isEmpty())
            return java.util.concurrent.CompletableFuture.completedFuture(null);
        String[] parts = line.split(" ", 3);
        String verb = parts[0].toLowerCase(Locale.ROOT);
        if (verb.equals("as") && parts.length == 3 && !parts[2].startsWith("/")) {
            java.util.concurrent.CompletableFuture<Void> done = new java.util.concurrent.CompletableFuture<>();
            Thread chat = new Thread(() -> {
                try {
                    StandInPlayer p = findOnline(parts[1]);
                    if (p == null)
                        console.sendMessage("No player was found");
                    else
                        p.chat(parts[2]);
                    done.complete(null);
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, "Error in chat", e);
                    done.completeExceptionally(e);
                }
            }, "Async Chat Thread");
            chat.start();
            return done;
        }
        return scheduler.runOnMain(() -> runConsoleLine(line));
    }

    private void runConsoleLine(String line) {
        String[] parts = line.split(" ", 3);
        String verb = parts[0].toLowerCase(Locale.ROOT);
        try {
            switch (verb) {
            case "join":
                if (parts.length >= 3) {
                    // join NAME OLDNAME: the account that played as OLDNAME comes back renamed;
                    // join NAME [OLDNAME] A.B.C.D: the player connects from that address
                    String oldName = parts[1];
                    InetAddress address = InetAddress.getLoopbackAddress();
                    for (String one : parts[2].trim().split(" +")) {
                        if (one.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
                            try {
                                address = InetAddress.getByName(one);
                            } catch (java.net.UnknownHostException e) {
                                console.sendMessage("Bad address: " + one);
                                return;
                            }
                        } else
                            oldName = one;
                    }
                    join(parts[1], offlineUUID(oldName), address);
                    return;
                }
                if (parts.length >= 2) {
                    join(parts[1]);
                    return;
                }
                break;
            case "quit":
                if (parts.length >= 2) {
                    quit(parts[1]);
                    return;
                }
                break;
            case "as":
                if (parts.length == 3) {
                    StandInPlayer p = findOnline(parts[1]);
                    if (p == null)
                        console.sendMessage("No player was found");
                    else
                        p.chat(parts[2]);
                    return;
                }
                break;
            case "op":
                if (parts.length >= 2) {
                    OfflinePlayer target = getOfflinePlayer(parts[1]);
                    target.setOp(true);
                    console.sendMessage("Made " + target.getName() + " a server operator");
                    return;
                }
                break;
            case "deop":
                if (parts.length >= 2) {
                    OfflinePlayer target = getOfflinePlayer(parts[1]);
                    target.setOp(false);
                    console.sendMessage("Made " + target.getName() + " no longer a server operator");
                    return;
                }
                break;
            case "perm":
                if (parts.length == 3) {
                    // perm NAME NODE [true|false]: the online player is given (false: denied) the permission until it leaves, as a permissions plug-in does
                    String[] rest = parts[2].split(" ");
                    StandInPlayer p = onlineOrSay(parts[1]);
                    if (p == null)
                        return;
                    boolean value = rest.length < 2 || Boolean.parseBoolean(rest[1]);
                    p.addAttachment(pluginManager.getPlugins()[0], rest[0], value);
                    console.sendMessage((value ? "Gave " : "Denied ") + p.getName() + " the permission " + rest[0]);
                    return;
                }
                break;
            case "click":
                if (parts.length == 3) {
                    // click NAME SLOT [left|right|shift]: a click on a raw slot of the open window
                    String[] rest = parts[2].split(" ");
                    StandInPlayer p = onlineOrSay(parts[1]);
                    if (p == null)
                        return;
                    String how = rest.length > 1 ? rest[1].toLowerCase(Locale.ROOT) : "left";
                    org.bukkit.event.inventory.ClickType type = how.equals("right") ? org.bukkit.event.inventory.ClickType.RIGHT
                        : how.equals("shift") ? org.bukkit.event.inventory.ClickType.SHIFT_LEFT : org.bukkit.event.inventory.ClickType.LEFT;
                    try {
                        // with a dialog open, SLOT is the number of the dialog button pressed
                        if (p.hasOpenDialog()) {
                            if (!p.pressDialogButton(Integer.parseInt(rest[0])))
                                console.sendMessage("No such dialog button");
                            return;
                        }
                        p.click(Integer.parseInt(rest[0]), type);
                    } catch (IllegalArgumentException e) {
                        console.sendMessage("Bad slot: " + e.getMessage());
                    }
                    return;
                }
                break;
            case "chatclick":
                if (parts.length == 3) {
                    // chatclick NAME TEXT: the player clicks the newest chat text holding TEXT; the
                    // client sends the command the click carries, as if typed
                    StandInPlayer p = findOnline(parts[1]);
                    String command = p == null ? null : p.chatClickCommand(parts[2]);
                    if (p == null)
                        console.sendMessage("No player was found");
                    else if (command == null)
                        console.sendMessage("No clickable chat text: " + parts[2]);
                    else
                        p.chat(command);
                    return;
                }
                break;
            case "close":
                if (parts.length >= 2) {
                    // close NAME: the player closes the open window (InventoryCloseEvent)
                    StandInPlayer p = findOnline(parts[1]);
                    if (p == null)
                        console.sendMessage("No player was found");
                    else
                        p.closeInventory();
                    return;
                }
                break;
            case "use":
                if (parts.length == 3 && parts[2].toLowerCase(Locale.ROOT).startsWith("entity ")) {
                    // use NAME entity ID: the player right-clicks the entity of that id (PlayerInteractAtEntityEvent, then PlayerInteractEntityEvent)
                    StandInPlayer p = onlineOrSay(parts[1]);
                    if (p == null)
                        return;
                    org.bukkit.entity.Entity target = entityById(parts[2].substring("entity ".length()));
                    if (target == null) {
                        console.sendMessage("No entity was found");
                        return;
                    }
                    org.bukkit.event.player.PlayerInteractAtEntityEvent at = new org.bukkit.event.player.PlayerInteractAtEntityEvent(p, target,
                        new org.bukkit.util.Vector(0, 1, 0));
                    pluginManager.callEvent(at);
                    if (!at.isCancelled())
                        pluginManager.callEvent(new org.bukkit.event.player.PlayerInteractEntityEvent(p, target));
                    return;
                }
                if (parts.length == 2) {
                    // use NAME: the player right-clicks the air with the held item (PlayerInteractEvent; nothing with an empty hand)
                    StandInPlayer p = onlineOrSay(parts[1]);
                    if (p == null)
                        return;
                    org.bukkit.inventory.ItemStack hand = p.getInventory().getItemInMainHand();
                    if (hand != null && !hand.getType().isAir())
                        pluginManager.callEvent(new org.bukkit.event.player.PlayerInteractEvent(p, org.bukkit.event.block.Action.RIGHT_CLICK_AIR, hand, null,
                            org.bukkit.block.BlockFace.SELF));
                    return;
                }
                if (parts.length == 3) {
                    // use NAME X Y Z: the player right-clicks the block there with the held item (PlayerInteractEvent)
                    String[] rest = parts[2].split(" ");
                    StandInPlayer p = onlineOrSay(parts[1]);
                    if (p == null)
                        return;
                    org.bukkit.block.Block block = blockAt(p, rest, "Usage: use NAME X Y Z");
                    if (block == null)
                        return;
                    org.bukkit.inventory.ItemStack hand = p.getInventory().getItemInMainHand();
                    org.bukkit.event.player.PlayerInteractEvent interact = new org.bukkit.event.player.PlayerInteractEvent(p, org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK,
                        hand == null || hand.getType().isAir() ? null : hand, block, org.bukkit.block.BlockFace.UP);
                    pluginManager.callEvent(interact);
                    // A block with an inventory (chest, barrel ...) opens it, unless the use of the block was denied
                    if (interact.useInteractedBlock() != org.bukkit.event.Event.Result.DENY && block.getState() instanceof org.bukkit.block.Container)
                        p.openInventory(((org.bukkit.block.Container) block.getState()).getInventory());
                    // An armor stand in the hand is placed on top of the block (its spawn reason DEFAULT) and the hand holds one fewer
                    else if (interact.useItemInHand() != org.bukkit.event.Event.Result.DENY && hand != null && hand.getType() == org.bukkit.Material.ARMOR_STAND) {
                        org.bukkit.entity.Entity stand = ((StandInWorld) block.getWorld()).spawnEntity(block.getLocation().add(0.5, 1, 0.5),
                            org.bukkit.entity.EntityType.ARMOR_STAND, org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.DEFAULT);
                        if (block.getWorld().getEntities().contains(stand)) {
                            hand.setAmount(hand.getAmount() - 1);
                            p.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);
                        }
                    }
                    return;
                }
                break;
            case "look":
                if (parts.length == 3) {
                    // look NAME YAW PITCH: the player turns its head (PlayerMoveEvent; a cancelled turn stays put)
                    String[] rest = parts[2].split(" ");
                    StandInPlayer p = onlineOrSay(parts[1]);
                    if (p == null)
                        return;
                    Location from = p.getLocation();
                    Location to = from.clone();
                    try {
                        to.setYaw(Float.parseFloat(rest[0]));
                        to.setPitch(Math.max(-90F, Math.min(90F, Float.parseFloat(rest[1]))));
                    } catch (RuntimeException e) {
                        console.sendMessage("Usage: look NAME YAW PITCH");
                        return;
                    }
                    org.bukkit.event.player.PlayerMoveEvent event = new org.bukkit.event.player.PlayerMoveEvent(p, from, to);
                    pluginManager.callEvent(event);
                    if (!event.isCancelled() && event.getTo() != null)
                        p.setPosition(event.getTo());
                    return;
                }
                break;
            case "place":
                if (parts.length == 3) {
                    // place NAME X Y Z MATERIAL: the player places a block there (set, then BlockPlaceEvent; cancelled puts the old block back)
                    String[] rest = parts[2].split(" ");
                    StandInPlayer p = onlineOrSay(parts[1]);
                    if (p == null)
                        return;
                    org.bukkit.Material type = rest.length < 4 ? null : org.bukkit.Material.matchMaterial(rest[3]);
                    if (type == null || !type.isBlock()) {
                        console.sendMessage("Usage: place NAME X Y Z MATERIAL");
                        return;
                    }
                    org.bukkit.block.Block block = blockAt(p, rest, "Usage: place NAME X Y Z MATERIAL");
                    if (block == null)
                        return;
                    org.bukkit.block.BlockState replaced = block.getState();
                    org.bukkit.block.data.BlockData old = block.getBlockData();
                    block.setType(type);
                    org.bukkit.event.block.BlockPlaceEvent placeEvent = new org.bukkit.event.block.BlockPlaceEvent(block, replaced, block.getRelative(org.bukkit.block.BlockFace.DOWN),
                        new org.bukkit.inventory.ItemStack(type), p, true);
                    pluginManager.callEvent(placeEvent);
                    if (placeEvent.isCancelled())
                        block.setBlockData(old);
                    return;
                }
                break;
            case "sign":
                if (parts.length == 3) {
                    // sign NAME X Y Z LINE|LINE|...: the player finishes writing on the sign there (SignChangeEvent; the text stays unless cancelled)
                    String[] rest = parts[2].split(" ", 4);
                    StandInPlayer p = onlineOrSay(parts[1]);
                    if (p == null)
                        return;
                    org.bukkit.block.Block block;
                    try {
                        block = rest.length < 3 ? null : p.getWorld().getBlockAt(Integer.parseInt(rest[0]), Integer.parseInt(rest[1]), Integer.parseInt(rest[2]));
                    } catch (NumberFormatException e) {
                        block = null;
                    }
                    if (block == null || !block.getType().name().endsWith("_SIGN")) {
                        console.sendMessage("Usage: sign NAME X Y Z LINE|LINE|... (on a sign)");
                        return;
                    }
                    String[] lines = java.util.Arrays.copyOf(rest.length > 3 ? rest[3].split("\\|", -1) : new String[0], 4);
                    for (int i = 0; i < lines.length; i++)
                        lines[i] = lines[i] == null ? "" : lines[i];
                    org.bukkit.event.block.SignChangeEvent signEvent = new org.bukkit.event.block.SignChangeEvent(block, p, lines);
                    pluginManager.callEvent(signEvent);
                    if (!signEvent.isCancelled() && block.getState() instanceof org.bukkit.block.Sign) {
                        org.bukkit.block.Sign sign = (org.bukkit.block.Sign) block.getState();
                        for (int i = 0; i < 4; i++)
                            sign.setLine(i, signEvent.getLine(i));
                        sign.update();
                    }
                    return;
                }
                break;
            case "punch":
                if (parts.length == 3) {
                    // punch NAME X Y Z: the player left-clicks (hits) the block there with the held item (PlayerInteractEvent)
                    String[] rest = parts[2].split(" ");
                    StandInPlayer p = onlineOrSay(parts[1]);
                    if (p == null)
                        return;
                    org.bukkit.block.Block block = blockAt(p, rest, "Usage: punch NAME X Y Z");
                    if (block == null)
                        return;
                    org.bukkit.inventory.ItemStack hand = p.getInventory().getItemInMainHand();
                    pluginManager.callEvent(new org.bukkit.event.player.PlayerInteractEvent(p, org.bukkit.event.block.Action.LEFT_CLICK_BLOCK,
                        hand == null || hand.getType().isAir() ? null : hand, block, org.bukkit.block.BlockFace.UP));
                    return;
                }
                break;
            case "break":
                if (parts.length == 3) {
                    // break NAME X Y Z: the player breaks the block there (BlockBreakEvent; unless cancelled it turns to air)
                    String[] rest = parts[2].split(" ");
                    StandInPlayer p = onlineOrSay(parts[1]);
                    if (p == null)
                        return;
                    org.bukkit.block.Block block = blockAt(p, rest, "Usage: break NAME X Y Z");
                    if (block == null)
                        return;
                    org.bukkit.event.block.BlockBreakEvent event = new org.bukkit.event.block.BlockBreakEvent(block, p);
                    pluginManager.callEvent(event);
                    if (!event.isCancelled())
                        block.setType(org.bukkit.Material.AIR);
                    return;
                }
                break;
            case "attack":
                if (parts.length == 3) {
                    // attack NAME ID: the player hits the entity of that id with its attack damage (EntityDamageByEntityEvent)
                    StandInPlayer p = onlineOrSay(parts[1]);
                    if (p == null)
                        return;
                    Entity target = entityById(parts[2]);
                    if (!(target instanceof org.bukkit.entity.Damageable)) {
                        console.sendMessage(target == null ? "No entity was found" : "That entity can't be hurt");
                        return;
                    }
                    ((org.bukkit.entity.Damageable) target).damage(p.getAttribute(org.bukkit.attribute.Attribute.GENERIC_ATTACK_DAMAGE).getValue(), p);
                    return;
                }
                break;
            case "sneak":
                if (parts.length >= 2) {
                    // sneak NAME [on|off]: the player starts (off: stops) sneaking (PlayerToggleSneakEvent; cancelled stays as it is)
                    StandInPlayer p = onlineOrSay(parts[1]);
                    if (p == null)
                        return;
                    boolean on = parts.length < 3 || !parts[2].trim().equalsIgnoreCase("off");
                    org.bukkit.event.player.PlayerToggleSneakEvent event = new org.bukkit.event.player.PlayerToggleSneakEvent(p, on);
                    pluginManager.callEvent(event);
                    if (!event.isCancelled())
                        p.setSneaking(on);
                    return;
                }
                break;
            case "summon":
                if (parts.length == 3) {
                    // summon TYPE X Y Z [WORLD]: a new entity of that kind there (as the game's own command); prints its id and UUID
                    String[] rest = (parts[1] + " " + parts[2]).split(" ");
                    org.bukkit.entity.EntityType type = null;
                    for (org.bukkit.entity.EntityType one : org.bukkit.entity.EntityType.values())
                        if (one.name().equalsIgnoreCase(rest[0]))
                            type = one;
                    World world = rest.length > 4 ? getWorld(rest[4]) : getWorlds().get(0);
                    if (type == null || rest.length < 4 || world == null) {
                        console.sendMessage("Usage: summon TYPE X Y Z [WORLD]");
                        return;
                    }
                    org.bukkit.entity.Entity entity;
                    try {
                        entity = world.spawnEntity(new Location(world, Double.parseDouble(rest[1]), Double.parseDouble(rest[2]), Double.parseDouble(rest[3])), type);
                    } catch (NumberFormatException e) {
                        console.sendMessage("Bad coordinates: " + e.getMessage());
                        return;
                    }
                    console.sendMessage("Summoned new " + type.name().toLowerCase(Locale.ROOT) + " with UUID " + entity.getUniqueId() + " and id " + entity.getEntityId());
                    return;
                }
                break;
            case "slot":
                if (parts.length == 3) {
                    // slot NAME N: the player picks hotbar slot N (0-8) to hold (PlayerItemHeldEvent; cancelled keeps the old one)
                    StandInPlayer p = onlineOrSay(parts[1]);
                    if (p == null)
                        return;
                    int slot;
                    try {
                        slot = Integer.parseInt(parts[2].trim());
                    } catch (NumberFormatException e) {
                        slot = -1;
                    }
                    if (slot < 0 || slot > 8) {
                        console.sendMessage("Usage: slot NAME 0-8");
                        return;
                    }
                    org.bukkit.event.player.PlayerItemHeldEvent event = new org.bukkit.event.player.PlayerItemHeldEvent(p, p.getInventory().getHeldItemSlot(), slot);
                    pluginManager.callEvent(event);
                    if (!event.isCancelled())
                        p.getInventory().setHeldItemSlot(slot);
                    return;
                }
                break;
            case "move":
                if (parts.length == 3) {
                    // move NAME X Y Z [WORLD]: the player walks there (PlayerMoveEvent; a cancelled move stays put)
                    String[] rest = parts[2].split(" ");
                    StandInPlayer p = onlineOrSay(parts[1]);
                    if (p == null)
                        return;
                    World world = rest.length > 3 ? getWorld(rest[3]) : p.getWorld();
                    if (rest.length < 3 || world == null) {
                        console.sendMessage("Usage: move NAME X Y Z [WORLD]");
                        return;
                    }
                    Location from = p.getLocation();
                    Location to;
                    try {
                        to = new Location(world, Double.parseDouble(rest[0]), Double.parseDouble(rest[1]), Double.parseDouble(rest[2]), from.getYaw(), from.getPitch());
                    } catch (NumberFormatException e) {
                        console.sendMessage("Bad coordinates: " + e.getMessage());
                        return;
                    }
                    if (p.isInsideVehicle()) {
                        // A rider drives what it rides there, staying on it (in the same world)
                        if (world != p.getWorld())
                            console.sendMessage("A rider can't change worlds");
                        else
                            driveTo(StandInEntities.unwrap(p.getVehicle()), to);
                        return;
                    }
                    org.bukkit.event.player.PlayerMoveEvent event = new org.bukkit.event.player.PlayerMoveEvent(p, from, to);
                    pluginManager.callEvent(event);
                    if (event.isCancelled() || event.getTo() == null)
                        return;
                    // A player teleported while the move was handled stays where the teleport put it
                    if (!p.getLocation().equals(from))
                        return;
                    World fromWorld = p.getWorld();
                    p.setPosition(event.getTo());
                    if (fromWorld != p.getWorld())
                        fireEvent("org.bukkit.event.player.PlayerChangedWorldEvent", p, fromWorld);
                    return;
                }
                break;
            case "ride":
                if (parts.length >= 2) {
                    // ride NAME [ID]: the player mounts the vehicle of that id (VehicleEnterEvent; cancelled stays off); no id gets off (VehicleExitEvent, EntityDismountEvent)
                    StandInPlayer p = onlineOrSay(parts[1]);
                    if (p == null)
                        return;
                    if (parts.length == 2) {
                        if (!p.isInsideVehicle())
                            console.sendMessage(p.getName() + " rides nothing");
                        else
                            dismount(p);
                        return;
                    }
                    Entity target = entityById(parts[2]);
                    if (!(target instanceof org.bukkit.entity.Vehicle)) {
                        console.sendMessage(target == null ? "No entity was found" : "That entity can't be ridden");
                        return;
                    }
                    if (p.isInsideVehicle() && !dismount(p))
                        return;
                    org.bukkit.event.vehicle.VehicleEnterEvent enter = new org.bukkit.event.vehicle.VehicleEnterEvent((org.bukkit.entity.Vehicle) target, p);
                    pluginManager.callEvent(enter);
                    if (!enter.isCancelled())
                        target.addPassenger(p);
                    return;
                }
                break;
            case "proxy":
                if (parts.length == 3) {
                    // proxy NAME SUB|FIELD|...: the proxy answers on the BungeeCord channel through that player;
                    // proxy NAME cmib SUB|FIELD|...: on the cmib:fromproxy channel, as the proxy's network plug-in does;
                    // each field is written as text, a field #N as an unsigned short
                    StandInPlayer p = onlineOrSay(parts[1]);
                    if (p == null)
                        return;
                    boolean cmib = parts[2].startsWith("cmib ");
                    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                    java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
                    for (String field : parts[2].substring(cmib ? 5 : 0).split("\\|", -1)) {
                        if (field.matches("#\\d+"))
                            out.writeShort(Integer.parseInt(field.substring(1)));
                        else
                            out.writeUTF(field);
                    }
                    messenger.dispatchIncomingMessage(p, cmib ? "cmib:fromproxy" : "BungeeCord", bytes.toByteArray());
                    return;
                }
                break;
            case "discord":
                if (parts.length == 3 && parts[2].contains(" ")) {
                    // discord CHANNEL AUTHOR TEXT: AUTHOR writes TEXT in that Discord channel; DiscordSRV hands it to its subscribers
                    if (pluginManager.getPlugin("DiscordSRV") == null) {
                        console.sendMessage("DiscordSRV is not loaded");
                        return;
                    }
                    String[] rest = parts[2].split(" ", 2);
                    github.scarsz.discordsrv.DiscordSRV.api.callEvent(new github.scarsz.discordsrv.api.events.DiscordGuildMessagePreProcessEvent(
                        new github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel(parts[1]), new github.scarsz.discordsrv.dependencies.jda.api.entities.User(rest[0]),
                        new github.scarsz.discordsrv.dependencies.jda.api.entities.Message(rest[1])));
                    return;
                }
                break;
            case "stop":
                shutdown();
                return;
            default:
                break;
            }
            String command = line.startsWith("/") ? line.substring(1) : line;
            ServerCommandEvent event = new ServerCommandEvent(console, command);
            pluginManager.callEvent(event);
            if (event.isCancelled())
                return;
            dispatchCommand(console, event.getCommand());
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error running console line '" + line + "'", e);
        }
    }

    /** The player gets off what it rides (VehicleExitEvent for a vehicle, then EntityDismountEvent) onto its spot; false when that was cancelled. */
    private boolean dismount(StandInPlayer p) {
        Entity vehicle = p.getVehicle();
        if (vehicle instanceof org.bukkit.entity.Vehicle) {
            org.bukkit.event.vehicle.VehicleExitEvent exit = new org.bukkit.event.vehicle.VehicleExitEvent((org.bukkit.entity.Vehicle) vehicle, p);
            pluginManager.callEvent(exit);
            if (exit.isCancelled())
                return false;
        }
        org.bukkit.event.entity.EntityDismountEvent off = new org.bukkit.event.entity.EntityDismountEvent(p, vehicle);
        pluginManager.callEvent(off);
        if (off.isCancelled() || !p.leaveVehicle())
            return false;
        Location spot = vehicle.getLocation();
        spot.setYaw(p.getLocation().getYaw());
        spot.setPitch(p.getLocation().getPitch());
        p.setPosition(spot);
        return true;
    }

    /** Moves a vehicle there (keeping its facing) with its riders seated on top. */
    private static void driveTo(StandInEntity vehicle, Location to) {
        Location at = vehicle.getLocation();
        at.setX(to.getX());
        at.setY(to.getY());
        at.setZ(to.getZ());
        vehicle.setPosition(at);
        for (Entity rider : vehicle.getPassengers()) {
            StandInEntity r = StandInEntities.unwrap(rider);
            Location seat = r.getLocation();
            seat.setX(to.getX());
            seat.setY(to.getY() + vehicle.getHeight());
            seat.setZ(to.getZ());
            r.setPosition(seat);
        }
    }

    /** The entity of that id in any world, or null (also for an id that is no number). */
    private Entity entityById(String id) {
        for (World w : getWorlds())
            for (Entity e : w.getEntities())
                if (String.valueOf(e.getEntityId()).equals(id.trim()))
                    return e;
        return null;
    }

    /** The block at X Y Z in the player's world; null (and the console told the usage, or what is wrong) when none is given. */
    private org.bukkit.block.Block blockAt(StandInPlayer p, String[] xyz, String usage) {
        if (xyz.length < 3) {
            console.sendMessage(usage);
            return null;
        }
        try {
            return p.getWorld().getBlockAt(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
        } catch (NumberFormatException e) {
            console.sendMessage("Bad coordinates: " + e.getMessage());
            return null;
        }
    }

    /** The online player of that name; null (and the console told) when there is none. */
    private StandInPlayer onlineOrSay(String name) {
        StandInPlayer p = findOnline(name);
        if (p == null)
            console.sendMessage("No player was found");
        return p;
    }

    StandInPlayer findOnline(String name) {
        for (StandInPlayer p : onlineList())
            if (p.getName().equalsIgnoreCase(name))
                return p;
        return null;
    }

    // Players joining and leaving

    /** The offline-mode id of a player name. */
    public static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A player joins: login and join events, data loaded from world/playerdata. */
    public Player join(String name) {
        return join(name, offlineUUID(name));
    }

    /** A player of the account with that UUID joins under the name (a renamed account keeps its UUID). */
    public Player join(String name, UUID id) {
        return join(name, id, InetAddress.getLoopbackAddress());
    }

    /** As join(name, id), the player connecting from the given address (a literal IP). */
    public Player join(String name, UUID id, InetAddress address) {
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            console.sendMessage("Invalid player name: " + name);
            return null;
        }
        StandInPlayer existing = findOnline(name);
        if (existing != null) {
            console.sendMessage(name + " is already online");
            return existing;
        }
        StandInOfflinePlayer known = offline.get(id);
        if (known == null) {
            known = new StandInOfflinePlayer(this, id, name);
            offline.put(id, known);
        }
        known.setName(name);
        StandInWorld world = (StandInWorld) getWorlds().get(0);
        net.minecraft.server.level.ServerPlayer handle = new net.minecraft.server.level.ServerPlayer(gameServer(), world.getHandle(),
            new com.mojang.authlib.GameProfile(id, name), net.minecraft.server.level.ClientInformation.createDefault());
        StandInPlayer player = new StandInPlayer(this, world, handle, id, name);
        boolean loaded = player.readData();
        if (!loaded)
            player.setFirstJoin(world.getSpawnLocation());
        player.setAddress(address);
        PlayerLoginEvent login = new PlayerLoginEvent(player, "localhost", address);
        org.bukkit.BanEntry ban = ((StandInBanList) getBanList(org.bukkit.BanList.Type.NAME)).getBanEntry(name);
        if (ban == null)
            ban = ((StandInBanList) getBanList(org.bukkit.BanList.Type.IP)).getBanEntry(address.getHostAddress());
        if (ban != null)
            login.disallow(PlayerLoginEvent.Result.KICK_BANNED, "You are banned from this server." + (ban.getReason() == null ? "" : "\nReason: " + ban.getReason()));
        else if (whitelistOn && !isWhitelisted(name) && !player.isOp())
            login.disallow(PlayerLoginEvent.Result.KICK_WHITELIST, "You are not whitelisted on this server!");
        else if (online.size() >= maxPlayers && !player.isOp())
            login.disallow(PlayerLoginEvent.Result.KICK_FULL, "The server is full!");
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            output.print(name, "[kicked] " + login.getKickMessage());
            logger.info(name + " lost connection: " + login.getKickMessage());
            return null;
        }
        online.put(id, player);
        player.setOnline(true);
        known.setPlayer(player);
        ((StandInWorld) player.getWorld()).addEntity(player);
        logger.info(name + "[/" + address.getHostAddress() + ":" + (50000 + player.getEntityId() % 15000) + "] logged in with entity id " + player.getEntityId() + " at ([" + player.getWorld().getName() + "]"
            + player.getLocation().getX() + ", " + player.getLocation().getY() + ", " + player.getLocation().getZ() + ")");
        PlayerJoinEvent join = new PlayerJoinEvent(player, "\u00a7e" + name + " joined the game");
        pluginManager.callEvent(join);
        if (join.getJoinMessage() != null && !join.getJoinMessage().isEmpty())
            broadcastMessage(join.getJoinMessage());
        return player;
    }

    /** A player leaves: quit event, data saved. */
    public void quit(String name) {
        StandInPlayer player = onlineOrSay(name);
        if (player == null)
            return;
        disconnect(player, null);
    }

    /** Takes the player off the server; reason is the kick message, null for a plain quit. */
    void disconnect(StandInPlayer player, String kickReason) {
        if (!player.isOnline())
            return;
        if (kickReason != null)
            output.print(player.getName(), "[kicked] " + kickReason);
        player.closeInventory();
        PlayerQuitEvent quit = new PlayerQuitEvent(player, "\u00a7e" + player.getName() + " left the game");
        pluginManager.callEvent(quit);
        online.remove(player.getUniqueId());
        player.setOnline(false);
        ((StandInWorld) player.getWorld()).removeEntity(player);
        if (quit.getQuitMessage() != null && !quit.getQuitMessage().isEmpty())
            broadcastMessage(quit.getQuitMessage());
        player.saveData();
        StandInOfflinePlayer known = offline.get(player.getUniqueId());
        if (known != null)
            known.setPlayer(null);
    }

    List<StandInPlayer> onlineList() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    private StandInGameServer gameServer;

    /** The game-server object (net.minecraft) behind this server. */
    public synchronized StandInGameServer gameServer() {
        if (gameServer == null)
            gameServer = new StandInGameServer(this);
        return gameServer;
    }

    /** Called by the scheduler once per tick, after the tasks. */
    void tick(long tick) {
        for (StandInWorld w : worldList())
            w.tick();
    }

    /** The motd and max-players of server.properties in the server's folder, when it has them. */
    private void loadProperties() {
        File f = new File(workDir, "server.properties");
        if (!f.isFile())
            return;
        java.util.Properties p = new java.util.Properties();
        try (java.io.Reader in = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not read server.properties", e);
            return;
        }
        if (p.getProperty("motd") != null)
            motd = p.getProperty("motd");
        try {
            if (p.getProperty("max-players") != null)
                maxPlayers = Integer.parseInt(p.getProperty("max-players").trim());
        } catch (NumberFormatException e) {
        }
    }

    // Operators

    private File opsFile() {
        return new File(workDir, "ops.txt");
    }

    private void loadOps() {
        File f = opsFile();
        if (!f.exists())
            return;
        try {
            for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                l = l.trim();
                if (!l.isEmpty() && !l.startsWith("#"))
                    ops.add(l);
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not read ops.txt", e);
        }
    }

    void saveOps() {
        try {
            List<String> names;
            synchronized (ops) {
                names = new ArrayList<>(ops);
            }
            Files.write(opsFile().toPath(), names, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not save ops.txt", e);
        }
    }

    boolean isOp(String name) {
        return name != null && ops.contains(name);
    }

    void setOp(String name, boolean value) {
        if (value)
            ops.add(name);
        else
            ops.remove(name);
        saveOps();
        StandInPlayer p = findOnline(name);
        if (p != null)
            p.recalculatePermissions();
    }

    public Set<OfflinePlayer> getOperators() {
        Set<OfflinePlayer> result = new LinkedHashSet<>();
        synchronized (ops) {
            for (String name : ops)
                result.add(getOfflinePlayer(name));
        }
        return result;
    }

    // Bans and whitelist (by name, in memory)

    private StandInBanList nameBans;
    private StandInBanList ipBans;
    private final StandInServerLinks serverLinks = new StandInServerLinks();
    private final Set<String> whitelist = Collections.synchronizedSet(new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
    private volatile boolean whitelistOn;

    boolean isBanned(String name) {
        return ((StandInBanList) getBanList(org.bukkit.BanList.Type.NAME)).isBanned(name);
    }

    /** The name ban list (also for PROFILE) or the address ban list; kept in banned-players.yml / banned-ips.yml. */
    public org.bukkit.BanList getBanList(org.bukkit.BanList.Type type) {
        synchronized (this) {
            if (nameBans == null) {
                nameBans = new StandInBanList(this, new File(workDir, "banned-players.yml"));
                ipBans = new StandInBanList(this, new File(workDir, "banned-ips.yml"));
            }
        }
        return type == org.bukkit.BanList.Type.IP ? ipBans : nameBans;
    }

    private final StandInUnsafeValues unsafe = new StandInUnsafeValues();
    private final List<org.bukkit.inventory.Recipe> recipes = Collections.synchronizedList(new ArrayList<>());

    @Deprecated
    public org.bukkit.UnsafeValues getUnsafe() {
        return unsafe;
    }

    /** Adds a recipe; false when one with the same key is there already. */
    public boolean addRecipe(org.bukkit.inventory.Recipe recipe) {
        if (recipe == null)
            return false;
        synchronized (recipes) {
            if (recipe instanceof org.bukkit.Keyed) {
                org.bukkit.NamespacedKey key = ((org.bukkit.Keyed) recipe).getKey();
                for (org.bukkit.inventory.Recipe r : recipes)
                    if (r instanceof org.bukkit.Keyed && key.equals(((org.bukkit.Keyed) r).getKey()))
                        return false;
            }
            recipes.add(recipe);
        }
        return true;
    }

    /** Recipes whose result is of the same type (and, when the result asks for it, the same data). */
    public List<org.bukkit.inventory.Recipe> getRecipesFor(org.bukkit.inventory.ItemStack result) {
        List<org.bukkit.inventory.Recipe> out = new ArrayList<>();
        synchronized (recipes) {
            for (org.bukkit.inventory.Recipe r : recipes) {
                org.bukkit.inventory.ItemStack res = r.getResult();
                if (res != null && res.getType() == result.getType() && (!result.hasItemMeta() || res.isSimilar(result)))
                    out.add(r);
            }
        }
        return out;
    }

    public java.util.Iterator<org.bukkit.inventory.Recipe> recipeIterator() {
        synchronized (recipes) {
            return new ArrayList<>(recipes).iterator();
        }
    }

    /** The advancements added through getUnsafe().loadAdvancement; this server has no others. */
    public java.util.Iterator<org.bukkit.advancement.Advancement> advancementIterator() {
        // The game's own advancements are not part of this iteration, unlike on the real server,
        // where the iterator also covers every vanilla advancement.
        return unsafe.advancements().iterator();
    }

    public boolean removeRecipe(org.bukkit.NamespacedKey key) {
        synchronized (recipes) {
            return recipes.removeIf(r -> r instanceof org.bukkit.Keyed && key.equals(((org.bukkit.Keyed) r).getKey()));
        }
    }

    /** The recipe the crafting grid (4 or 9 slots, row by row) makes, or null. */
    public org.bukkit.inventory.Recipe getCraftingRecipe(org.bukkit.inventory.ItemStack[] craftingMatrix, World world) {
        synchronized (recipes) {
            return StandInRecipes.match(new ArrayList<>(recipes), craftingMatrix);
        }
    }

    public void clearRecipes() {
        recipes.clear();
    }

    public org.bukkit.inventory.Recipe getRecipe(org.bukkit.NamespacedKey key) {
        synchronized (recipes) {
            for (org.bukkit.inventory.Recipe r : recipes)
                if (r instanceof org.bukkit.Keyed && key.equals(((org.bukkit.Keyed) r).getKey()))
                    return r;
        }
        return null;
    }

    public org.bukkit.ServerLinks getServerLinks() {
        return serverLinks;
    }

    public org.bukkit.boss.BossBar createBossBar(String title, org.bukkit.boss.BarColor color, org.bukkit.boss.BarStyle style, org.bukkit.boss.BarFlag... flags) {
        return new StandInBossBar(title, color, style, flags);
    }

    public org.bukkit.inventory.Inventory createInventory(org.bukkit.inventory.InventoryHolder owner, int size) {
        return new StandInInventory(owner, size, null);
    }

    public org.bukkit.inventory.Inventory createInventory(org.bukkit.inventory.InventoryHolder owner, int size, String title) {
        return new StandInInventory(owner, size, title);
    }

    public org.bukkit.inventory.Inventory createInventory(org.bukkit.inventory.InventoryHolder owner, org.bukkit.event.inventory.InventoryType type) {
        return createInventory(owner, type, type.getDefaultTitle());
    }

    public org.bukkit.inventory.Inventory createInventory(org.bukkit.inventory.InventoryHolder owner, org.bukkit.event.inventory.InventoryType type, String title) {
        if (type == org.bukkit.event.inventory.InventoryType.PLAYER && owner instanceof StandInHumanEntity)
            return ((StandInHumanEntity) owner).getInventory();
        return new StandInInventory(owner, type, type.getDefaultSize(), title);
    }

    boolean isWhitelisted(String name) {
        return whitelist.contains(name);
    }

    void setWhitelisted(String name, boolean value) {
        if (value)
            whitelist.add(name);
        else
            whitelist.remove(name);
    }

    public boolean hasWhitelist() {
        return whitelistOn;
    }

    public void setWhitelist(boolean value) {
        whitelistOn = value;
    }

    public Set<OfflinePlayer> getWhitelistedPlayers() {
        Set<OfflinePlayer> result = new LinkedHashSet<>();
        synchronized (whitelist) {
            for (String n : whitelist)
                result.add(getOfflinePlayer(n));
        }
        return result;
    }

    // Offline players

    File playerDataFolder() {
        return new File(new File(workDir, "world"), "playerdata");
    }

    private void loadOfflinePlayers() {
        File[] files = playerDataFolder().listFiles((d, n) -> n.endsWith(".yml"));
        if (files == null)
            return;
        for (File f : files) {
            try {
                UUID id = UUID.fromString(f.getName().substring(0, f.getName().length() - 4));
                org.bukkit.configuration.file.YamlConfiguration data = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(f);
                StandInOfflinePlayer p = new StandInOfflinePlayer(this, id, data.getString("name"));
                p.setFirstPlayed(data.getLong("firstPlayed"));
                p.setLastPlayed(data.getLong("lastPlayed"));
                offline.put(id, p);
            } catch (IllegalArgumentException e) {
                // not a player file
            }
        }
    }

    StandInOfflinePlayer knownPlayer(UUID id) {
        return offline.get(id);
    }

    // Worlds

    public World createWorld(String name, World.Environment environment) {
        synchronized (worlds) {
            StandInWorld w = worlds.get(name);
            if (w == null) {
                w = new StandInWorld(this, name, environment);
                w.getRegionFolder().mkdirs();
                if (worlds.isEmpty())
                    playerDataFolder().mkdirs(); // the main world's folder keeps the players' data
                w.load();
                worlds.put(name, w);
                fireEvent("org.bukkit.event.world.WorldInitEvent", w);
                fireEvent("org.bukkit.event.world.WorldLoadEvent", w);
            }
            return w;
        }
    }

    List<StandInWorld> worldList() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    // Events that only exist when the API declares them

    /** Fires the named event class made from the arguments, when that class exists; the event or null. */
    public Event fireEvent(String className, Object... args) {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++)
            types[i] = args[i] == null ? null : args[i].getClass();
        return fireEventTyped(className, types, args);
    }

    private Event fireEventTyped(String className, Class<?>[] types, Object... args) {
        try {
            Class<?> c = Class.forName(className);
            for (Constructor<?> k : c.getConstructors()) {
                Class<?>[] p = k.getParameterTypes();
                if (p.length != args.length)
                    continue;
                boolean fits = true;
                for (int i = 0; i < p.length && fits; i++)
                    fits = args[i] == null ? !p[i].isPrimitive() : wrap(p[i]).isInstance(args[i]) || (types[i] != null && p[i].isAssignableFrom(types[i]));
                if (!fits)
                    continue;
                Event event = (Event) k.newInstance(args);
                pluginManager.callEvent(event);
                return event;
            }
        } catch (ClassNotFoundException e) {
            return null;
        } catch (Throwable e) {
            logger.log(Level.WARNING, "Could not fire " + className, e);
        }
        return null;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive())
            return c;
        if (c == int.class)
            return Integer.class;
        if (c == boolean.class)
            return Boolean.class;
        if (c == double.class)
            return Double.class;
        if (c == float.class)
            return Float.class;
        if (c == long.class)
            return Long.class;
        if (c == short.class)
            return Short.class;
        if (c == byte.class)
            return Byte.class;
        return Character.class;
    }

    /** Calls a public no-argument getter of an object the API may or may not declare; null when absent. */
    static Object get(Object target, String method) {
        if (target == null)
            return null;
        try {
            return target.getClass().getMethod(method).invoke(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    // Server

    public String getName() {
        return NAME;
    }

    public String getVersion() {
        return VERSION;
    }

    public String getBukkitVersion() {
        return BUKKIT_VERSION;
    }

    public String getMinecraftVersion() {
        return MINECRAFT_VERSION;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copy taken at call time, so players who join or quit later don't show up in
        // it; CraftServer hands out an unmodifiable live view of its player list instead.
        return Collections.unmodifiableList(onlineList());
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public boolean getOnlineMode() {
        // A fixed false, whatever server.properties says; the real server reads online-mode, whose
        // default is true.
        return false;
    }

    public int getViewDistance() {
        // Stays at 10, because loadProperties reads only motd and max-players; the real server
        // takes view-distance from server.properties.
        return viewDistance;
    }

    public int getSimulationDistance() {
        // Gives the view distance here, where the real server has a separate simulation-distance
        // setting.
        return viewDistance;
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }

    public int getPort() {
        // The port is fixed and getIp below always gives an empty text, whatever server.properties
        // holds; the real server reads server-port and server-ip.
        return 25565;
    }

    public String getIp() {
        return "";
    }

    public boolean isPrimaryThread() {
        return scheduler.isPrimaryThread();
    }

    public File getWorldContainer() {
        return workDir;
    }

    public File getPluginsFolder() {
        return new File(workDir, "plugins");
    }

    /** The player whose name is the given one, else the only one whose name starts with it. */
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null)
            return found;
        String lower = name.toLowerCase(Locale.ROOT);
        int delta = Integer.MAX_VALUE;
        for (StandInPlayer p : onlineList()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int d = p.getName().length() - lower.length();
                if (d < delta) {
                    found = p;
                    delta = d;
                }
                if (d == 0)
                    break;
            }
        }
        return found;
    }

    public Player getPlayerExact(String name) {
        return findOnline(name);
    }

    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    public List<Player> matchPlayer(String partialName) {
        List<Player> result = new ArrayList<>();
        for (StandInPlayer p : onlineList()) {
            if (p.getName().equalsIgnoreCase(partialName)) {
                result.clear();
                result.add(p);
                break;
            }
            if (p.getName().toLowerCase(Locale.ROOT).contains(partialName.toLowerCase(Locale.ROOT)))
                result.add(p);
        }
        return result;
    }

    /** The online player of that name, else a known one, else a new never-seen entry. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null)
            return p;
        for (StandInOfflinePlayer o : offline.values())
            if (name.equalsIgnoreCase(o.getName()))
                return o;
        UUID id = offlineUUID(name);
        return offline.computeIfAbsent(id, k -> new StandInOfflinePlayer(this, k, name));
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null)
            return p;
        StandInOfflinePlayer o = offline.get(id);
        return o != null ? o : new StandInOfflinePlayer(this, id, null);
    }

    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        if (p != null)
            return p;
        for (StandInOfflinePlayer o : offline.values())
            if (name.equalsIgnoreCase(o.getName()))
                return o;
        return null;
    }

    /** Players who have played here (a data file exists). */
    public OfflinePlayer[] getOfflinePlayers() {
        List<OfflinePlayer> result = new ArrayList<>();
        for (StandInOfflinePlayer o : offline.values())
            if (o.hasPlayedBefore() || o.isOnline())
                result.add(o);
        return result.toArray(new OfflinePlayer[0]);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worldList());
    }

    public World getWorld(String name) {
        synchronized (worlds) {
            for (StandInWorld w : worlds.values())
                if (w.getName().equalsIgnoreCase(name))
                    return w;
        }
        return null;
    }

    public World getWorld(UUID uid) {
        for (StandInWorld w : worldList())
            if (w.getUID().equals(uid))
                return w;
        return null;
    }

    public com.destroystokyo.paper.profile.PlayerProfile createProfile(UUID id) {
        return createProfile(id, null);
    }

    public com.destroystokyo.paper.profile.PlayerProfile createProfile(String name) {
        return createProfile(null, name);
    }

    public com.destroystokyo.paper.profile.PlayerProfile createProfile(UUID id, String name) {
        return new StandInPlayerProfile(id, name);
    }

    public org.bukkit.profile.PlayerProfile createPlayerProfile(UUID id, String name) {
        return new StandInPlayerProfile(id, name);
    }

    public org.bukkit.profile.PlayerProfile createPlayerProfile(UUID id) {
        return new StandInPlayerProfile(id, null);
    }

    public org.bukkit.profile.PlayerProfile createPlayerProfile(String name) {
        return new StandInPlayerProfile(null, name);
    }

    public org.bukkit.block.data.BlockData createBlockData(org.bukkit.Material material) {
        return new StandInBlockData(material);
    }

    public org.bukkit.block.data.BlockData createBlockData(String data) {
        String name = data.startsWith("minecraft:") ? data.substring(10) : data;
        int open = name.indexOf('[');
        org.bukkit.Material m = org.bukkit.Material.matchMaterial(open >= 0 ? name.substring(0, open) : name);
        if (m == null)
            throw new IllegalArgumentException("Could not parse data: " + data);
        return StandInBlockData.parse(m, data);
    }

    public org.bukkit.block.data.BlockData createBlockData(org.bukkit.Material material, String data) {
        return StandInBlockData.parse(material, data);
    }

    private final Map<Integer, StandInMapView> maps = new ConcurrentHashMap<>();

    /** A new map centred on the world's spawn; ids count from 0. */
    public org.bukkit.map.MapView createMap(World world) {
        synchronized (maps) {
            StandInMapView map = new StandInMapView(maps.size(), world);
            Location spawn = world.getSpawnLocation();
            map.setCenterX(spawn.getBlockX());
            map.setCenterZ(spawn.getBlockZ());
            maps.put(map.getId(), map);
            fireEvent("org.bukkit.event.server.MapInitializeEvent", map);
            return map;
        }
    }

    public org.bukkit.map.MapView getMap(int id) {
        return maps.get(id);
    }

    public org.bukkit.inventory.Merchant createMerchant(String title) {
        return new StandInMerchant(title);
    }

    public org.bukkit.entity.Entity getEntity(UUID id) {
        for (StandInWorld w : worldList())
            for (org.bukkit.entity.Entity e : w.getEntities())
                if (e.getUniqueId().equals(id))
                    return e;
        return null;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public StandInScheduler getStandInScheduler() {
        return scheduler;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public ScoreboardManager getScoreboardManager() {
        // Created on first use, so this never gives null; the real server has no scoreboard
        // manager, and gives null, until the first world has loaded.
        if (scoreboardManager == null)
            scoreboardManager = new StandInScoreboardManager();
        return scoreboardManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Logger getLogger() {
        return logger;
    }

    public SimpleCommandMap getCommandMap() {
        return commandMapImpl;
    }

    public PluginCommand getPluginCommand(String name) {
        Command command = commandMapImpl.getCommand(name);
        return command instanceof PluginCommand ? (PluginCommand) command : null;
    }

    /**
     * Runs the command line for the sender. An unknown command tells the sender so and gives false;
     * an error inside the command tells the sender and logs it.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commandLine.startsWith("/"))
            commandLine = commandLine.substring(1);
        try {
            if (commandMapImpl.dispatch(sender, commandLine))
                return true;
        } catch (CommandException ex) {
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, "Command exception: /" + commandLine, ex.getCause() != null ? ex.getCause() : ex);
            return false;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    public int broadcastMessage(String message) {
        int count = 0;
        for (StandInPlayer p : onlineList()) {
            p.sendMessage(message);
            count++;
        }
        console.sendMessage(message);
        return count;
    }

    public int broadcast(String message, String permission) {
        int count = 0;
        for (StandInPlayer p : onlineList()) {
            if (p.hasPermission(permission)) {
                p.sendMessage(message);
                count++;
            }
        }
        if (console.hasPermission(permission))
            console.sendMessage(message);
        return count;
    }

    /** Entities a selector (@a, @p, @r, @s, @e, or a player name) picks, with name/type/limit options. */
    public List<Entity> selectEntities(CommandSender sender, String selector) {
        List<Entity> result = new ArrayList<>();
        if (selector == null || selector.isEmpty())
            return result;
        if (!selector.startsWith("@")) {
            Player p = getPlayerExact(selector);
            if (p != null)
                result.add(p);
            return result;
        }
        // Only s and e are handled on their own terms; any other letter, including one the game
        // does not define, picks from the online players. Among the options, only name, type and
        // limit are applied, and any other option is ignored. The real server parses the selector
        // with the game's full syntax and throws IllegalArgumentException when the selector is
        // invalid.
        char kind = selector.length() > 1 ? selector.charAt(1) : 'e';
        Map<String, String> opts = new LinkedHashMap<>();
        int open = selector.indexOf('[');
        if (open > 0 && selector.endsWith("]")) {
            for (String kv : selector.substring(open + 1, selector.length() - 1).split(",")) {
                int eq = kv.indexOf('=');
                if (eq > 0)
                    opts.put(kv.substring(0, eq).trim().toLowerCase(Locale.ROOT), kv.substring(eq + 1).trim());
            }
        }
        List<Entity> candidates = new ArrayList<>();
        switch (kind) {
        case 's':
            if (sender instanceof Entity)
                candidates.add((Entity) sender);
            break;
        case 'e':
            for (StandInWorld w : worldList())
                candidates.addAll(w.getEntities());
            break;
        default:
            candidates.addAll(onlineList());
            break;
        }
        for (Entity e : candidates) {
            String name = opts.get("name");
            if (name != null && !name.equalsIgnoreCase(e.getName()))
                continue;
            String type = opts.get("type");
            if (type != null && !type.toLowerCase(Locale.ROOT).replace("minecraft:", "").equals(e.getType().name().toLowerCase(Locale.ROOT)))
                continue;
            result.add(e);
        }
        if (kind == 'p' && !result.isEmpty()) {
            Entity nearest = result.get(0);
            if (sender instanceof Entity) {
                Location from = ((Entity) sender).getLocation();
                double best = Double.MAX_VALUE;
                for (Entity e : result) {
                    if (e.getWorld() != from.getWorld())
                        continue;
                    double d = e.getLocation().distanceSquared(from);
                    if (d < best) {
                        best = d;
                        nearest = e;
                    }
                }
            }
            result = new ArrayList<>(Collections.singletonList(nearest));
        } else if (kind == 'r' && !result.isEmpty()) {
            result = new ArrayList<>(Collections.singletonList(result.get(new Random().nextInt(result.size()))));
        }
        if (opts.containsKey("limit")) {
            try {
                int limit = Integer.parseInt(opts.get("limit"));
                if (result.size() > limit)
                    result = new ArrayList<>(result.subList(0, limit));
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        return result;
    }

    public Server.Spigot spigot() {
        // A plain Server.Spigot, whose methods throw UnsupportedOperationException; CraftServer
        // returns a subclass of its own that implements them.
        return spigot;
    }

    public double[] getTPS() {
        double tps = scheduler.getTps();
        // The same current value fills all three places, where Paper reports the 1-, 5- and
        // 15-minute averages.
        return new double[] { tps, tps, tps };
    }

    public int getCurrentTick() {
        return (int) scheduler.getCurrentTick();
    }

    public double getAverageTickTime() {
        return scheduler.getAverageTickTime();
    }

    public boolean isStopped() {
        return stopped.getCount() == 0;
    }

    Set<String> opNames() {
        synchronized (ops) {
            return new HashSet<>(ops);
        }
    }

    /** Prints log records as console lines; their stack traces go to the error stream. */
    private class ConsoleLogHandler extends Handler {
        @Override
        public void publish(LogRecord record) {
            String msg = record.getMessage();
            if (record.getParameters() != null && record.getParameters().length > 0) {
                try {
                    msg = java.text.MessageFormat.format(msg, record.getParameters());
                } catch (IllegalArgumentException e) {
                    // keep the raw text
                }
            }
            if (record.getLevel().intValue() > Level.INFO.intValue())
                msg = record.getLevel().getName() + ": " + msg;
            if (record.getThrown() != null)
                msg = msg + " (" + record.getThrown() + ")";
            output.print("console", msg);
            if (record.getThrown() != null)
                record.getThrown().printStackTrace();
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
