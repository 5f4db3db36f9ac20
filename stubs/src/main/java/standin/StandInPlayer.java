// Stand-in game server: an online player (state, messages printed as "[NAME] text", data file).
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.ChannelNotRegisteredException;
import org.bukkit.plugin.messaging.StandardMessenger;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

public class StandInPlayer extends StandInHumanEntity implements org.bukkit.craftbukkit.entity.CraftPlayer {
    private final String name;
    private String displayName;
    private String listName;
    private volatile boolean online;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private volatile float flySpeed = 0.1f;
    private volatile float walkSpeed = 0.2f;
    private volatile int foodLevel = 20;
    private volatile float saturation = 5.0f;
    private volatile float exhaustion = 0.0f;
    private volatile int level = 0;
    private volatile float exp = 0.0f;
    private volatile int totalExperience = 0;
    private volatile boolean sprinting;
    private long firstPlayed;
    private long lastPlayed;
    private boolean playedBefore;
    private Location bedSpawn;
    private Location compassTarget;
    private Location lastDeathLocation;
    private long playerTime = 0;
    private boolean playerTimeRelative = true;
    private org.bukkit.WeatherType playerWeather;
    private final Map<UUID, Set<Plugin>> hidden = new HashMap<>();
    private final Set<String> channels = new LinkedHashSet<>();
    private Scoreboard scoreboard;
    private String listHeader;
    private String listFooter;
    private double healthScale = 20.0;
    private boolean healthScaled;
    private volatile boolean respawnPending;
    private final Map<String, Integer> statistics = new HashMap<>();

    StandInPlayer(StandInServer server, StandInWorld world, net.minecraft.server.level.ServerPlayer handle, UUID uuid, String name) {
        super(server, world, handle, uuid, null);
        this.name = name;
        this.displayName = name;
        this.listName = name;
        this.perm = new PermissibleBase(this);
    }

    @Override
    protected double defaultAttributeValue(Attribute attribute) {
        if (attribute == Attribute.GENERIC_MOVEMENT_SPEED)
            return 0.1;
        if (attribute == Attribute.GENERIC_ATTACK_DAMAGE)
            return 1.0;
        return attribute.getDefaultValue();
    }

    @Override
    void tick() {
        super.tick();
        if (respawnPending && online)
            respawn();
        if (online)
            tickStatistics();
    }

    // Identity

    @Override
    public net.minecraft.server.level.ServerPlayer getHandle() {
        return (net.minecraft.server.level.ServerPlayer) handle;
    }

    public com.mojang.authlib.GameProfile getProfile() {
        return getHandle().getGameProfile();
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name == null ? this.name : name;
    }

    public String getPlayerListName() {
        return listName;
    }

    public void setPlayerListName(String name) {
        listName = name == null ? this.name : name;
    }

    public String getPlayerListHeader() {
        return listHeader;
    }

    public String getPlayerListFooter() {
        return listFooter;
    }

    public void setPlayerListHeader(String header) {
        listHeader = header;
    }

    public void setPlayerListFooter(String footer) {
        listFooter = footer;
    }

    public void setPlayerListHeaderFooter(String header, String footer) {
        listHeader = header;
        listFooter = footer;
    }

    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
        if (!online)
            lastPlayed = System.currentTimeMillis();
    }

    public Player getPlayer() {
        return online ? this : null;
    }

    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public long getFirstPlayed() {
        return firstPlayed;
    }

    public long getLastPlayed() {
        return lastPlayed;
    }

    public long getLastLogin() {
        return lastPlayed;
    }

    public long getLastSeen() {
        return online ? System.currentTimeMillis() : lastPlayed;
    }

    /** First time on this server: placed at the spawn. */
    void setFirstJoin(Location spawn) {
        playedBefore = false;
        firstPlayed = System.currentTimeMillis();
        lastPlayed = firstPlayed;
        setPosition(spawn.clone().add(0.5, 0, 0.5));
    }

    public boolean isOp() {
        return server.isOp(name);
    }

    public void setOp(boolean value) {
        if (value == isOp())
            return;
        server.setOp(name, value);
        recalculatePermissions();
    }

    public boolean isBanned() {
        return server.isBanned(name);
    }

    public boolean isWhitelisted() {
        return server.isWhitelisted(name);
    }

    public void setWhitelisted(boolean value) {
        server.setWhitelisted(name, value);
    }

    private InetAddress address = InetAddress.getLoopbackAddress();

    /** The address the player connects from (set at join). */
    void setAddress(InetAddress address) {
        this.address = address;
    }

    public InetSocketAddress getAddress() {
        // The server gives the client's real remote address; here the port comes from the entity
        // id, so id 7 gives port 50007 and id 15007 gives 50007 too.
        return new InetSocketAddress(address, 50000 + getEntityId() % 15000);
    }

    public int getPing() {
        // Always 0 here; the server reports the latency it measured to the client.
        return 0;
    }

    /** The clickable chat texts the player got (text, command), oldest first, the last 200. */
    private final java.util.Deque<String[]> chatClicks = new java.util.concurrent.ConcurrentLinkedDeque<>();
    private org.bukkit.command.CommandSender.Spigot chatSpigot;

    @Override
    public org.bukkit.command.CommandSender.Spigot spigot() {
        if (chatSpigot == null)
            chatSpigot = new org.bukkit.command.CommandSender.Spigot(this) {
                @Override
                public void sendMessage(net.md_5.bungee.api.chat.BaseComponent... components) {
                    noteClicks(components);
                    super.sendMessage(components);
                }
            };
        return chatSpigot;
    }

    private void noteClicks(net.md_5.bungee.api.chat.BaseComponent[] components) {
        if (components == null)
            return;
        for (net.md_5.bungee.api.chat.BaseComponent one : components) {
            if (one == null)
                continue;
            net.md_5.bungee.api.chat.ClickEvent click = one.getClickEvent();
            if (click != null && click.getAction() == net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND) {
                chatClicks.addLast(new String[] { org.bukkit.ChatColor.stripColor(one.toPlainText()), click.getValue() });
                while (chatClicks.size() > 200)
                    chatClicks.pollFirst();
            }
            if (one.getExtra() != null)
                noteClicks(one.getExtra().toArray(new net.md_5.bungee.api.chat.BaseComponent[0]));
        }
    }

    /** The command of the newest clickable chat text holding the text, or null. */
    String chatClickCommand(String text) {
        java.util.Iterator<String[]> it = chatClicks.descendingIterator();
        while (it.hasNext()) {
            String[] one = it.next();
            if (one[0] != null && one[0].contains(text))
                return one[1];
        }
        return null;
    }

    /** The links (display name;url) the player's client shows in its pause menu, as last sent. */
    private final List<String> shownLinks = new java.util.concurrent.CopyOnWriteArrayList<>();

    public void sendLinks(org.bukkit.ServerLinks links) {
        shownLinks.clear();
        for (org.bukkit.ServerLinks.ServerLink one : links.getLinks())
            shownLinks.add(one.getDisplayName() + ";" + one.getUrl());
    }

    public String getLocale() {
        // Fixed here; the server reports the language the client sent.
        return "en_us";
    }

    private volatile int viewDistance = -1;
    private volatile int simulationDistance = -1;

    public int getViewDistance() {
        return viewDistance < 0 ? getWorld().getViewDistance() : viewDistance;
    }

    /** 2 to 32; -1 follows the world again. */
    public void setViewDistance(int viewDistance) {
        if (viewDistance != -1 && (viewDistance < 2 || viewDistance > 32))
            throw new IllegalArgumentException("View distance " + viewDistance + " is out of range of [2, 32]");
        this.viewDistance = viewDistance;
    }

    public int getSimulationDistance() {
        return simulationDistance < 0 ? getWorld().getSimulationDistance() : simulationDistance;
    }

    /** 2 to 32; -1 follows the world again. */
    public void setSimulationDistance(int simulationDistance) {
        if (simulationDistance != -1 && (simulationDistance < 2 || simulationDistance > 32))
            throw new IllegalArgumentException("Simulation distance " + simulationDistance + " is out of range of [2, 32]");
        this.simulationDistance = simulationDistance;
    }

    public int getClientViewDistance() {
        // This is the server's view distance, not the one the client chose, which the server would
        // report.
        return server.getViewDistance();
    }

    public String getClientBrandName() {
        // Fixed here; the server reports the brand the client announced, or null when it sent
        // none.
        return "vanilla";
    }

    // Messages

    public void sendMessage(String message) {
        if (online && message != null)
            server.getOutput().print(name, message);
    }

    public void sendRawMessage(String message) {
        sendMessage(message);
    }

    public void sendTitle(String title, String subtitle) {
        sendTitle(title, subtitle, 10, 70, 20);
    }

    /** Prints "[NAME] [title] text" and "[NAME] [subtitle] text" for the parts given. */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The fade times are ignored and the texts are only printed, where the server sends a
        // timed title to the client.
        if (!online)
            return;
        if (title != null && !title.isEmpty())
            server.getOutput().print(name, "[title] " + title);
        if (subtitle != null && !subtitle.isEmpty())
            server.getOutput().print(name, "[subtitle] " + subtitle);
    }

    /**
     * Does nothing here; the server clears the title shown on the client.
     */
    public void resetTitle() {
    }

    /** Prints "[NAME] [actionbar] text". */
    public void sendActionBar(String message) {
        if (online && message != null && !message.isEmpty())
            server.getOutput().print(name, "[actionbar] " + message);
    }

    public void sendActionBar(net.kyori.adventure.text.Component message) {
        sendActionBar(Texts.legacy(message));
    }

    public void showTitle(net.kyori.adventure.title.Title title) {
        sendTitle(Texts.legacy(title.title()), Texts.legacy(title.subtitle()), 10, 70, 20);
    }

    public void sendPlayerListHeaderAndFooter(net.kyori.adventure.text.Component header, net.kyori.adventure.text.Component footer) {
        setPlayerListHeaderFooter(Texts.legacy(header), Texts.legacy(footer));
    }

    /** The display name as a text component (Paper). */
    public net.kyori.adventure.text.Component displayName() {
        return net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection().deserialize(getDisplayName());
    }

    public void displayName(net.kyori.adventure.text.Component name) {
        setDisplayName(name == null ? null : Texts.legacy(name));
    }

    /**
     * The player types a chat line: a command when it starts with "/", else chat. Chat fires
     * AsyncPlayerChatEvent, then Paper's AsyncChatEvent (laid out with the legacy format when a
     * listener changed it); each viewer then gets the line the renderer makes.
     */
    public void chat(String msg) {
        if (msg.startsWith("/")) {
            if (server.isPrimaryThread())
                runCommandLine(msg);
            else
                server.getStandInScheduler().runOnMain(() -> runCommandLine(msg)).join();
            return;
        }
        boolean async = !server.isPrimaryThread();
        AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(async, this, msg, new LinkedHashSet<>(server.onlineList()));
        server.getPluginManager().callEvent(legacy);
        net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer ser = net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection();
        String format = legacy.getFormat();
        String legacyMessage = legacy.getMessage();
        io.papermc.paper.chat.ChatRenderer renderer;
        if (!"<%1$s> %2$s".equals(format) || !msg.equals(legacyMessage))
            renderer = (source, name, message, viewer) -> ser.deserialize(String.format(format, ser.serialize(name), ser.serialize(message)));
        else
            renderer = io.papermc.paper.chat.ChatRenderer.defaultRenderer();
        Set<net.kyori.adventure.audience.Audience> viewers = new LinkedHashSet<>(legacy.getRecipients());
        viewers.add(server.getConsoleSender());
        net.kyori.adventure.text.Component message = ser.deserialize(legacyMessage);
        io.papermc.paper.event.player.AsyncChatEvent paper = new io.papermc.paper.event.player.AsyncChatEvent(async, this, viewers, renderer, message,
            ser.deserialize(msg));
        paper.setCancelled(legacy.isCancelled());
        server.getPluginManager().callEvent(paper);
        if (paper.isCancelled())
            return;
        net.kyori.adventure.text.Component displayName = ser.deserialize(getDisplayName());
        for (net.kyori.adventure.audience.Audience viewer : paper.viewers())
            viewer.sendMessage(paper.renderer().render(this, displayName, paper.message(), viewer));
    }

    private void runCommandLine(String msg) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, msg, new HashSet<>(server.onlineList()));
        server.getPluginManager().callEvent(event);
        if (event.isCancelled())
            return;
        String line = event.getMessage();
        server.getLogger().info(event.getPlayer().getName() + " issued server command: " + line);
        server.dispatchCommand(event.getPlayer(), line.startsWith("/") ? line.substring(1) : line);
    }

    /** Runs the command as this player (no preprocess event); false when it is unknown. */
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    public void kickPlayer(String message) {
        server.disconnect(this, message == null ? "" : message);
    }

    // Plug-in messages

    /** Records the message (who, channel, size); the channel must be registered as outgoing. */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        String ch = StandardMessenger.validateAndCorrectChannel(channel);
        if (!server.getMessenger().isOutgoingChannelRegistered(source, ch))
            throw new ChannelNotRegisteredException(channel);
        // The message is only recorded, even when the client never registered the channel; the
        // server sends it only to a client that listens on that channel.
        server.recordPluginMessage(name, ch, message);
    }

    public Set<String> getListeningPluginChannels() {
        return Collections.unmodifiableSet(channels);
    }

    // Movement

    @Override
    public boolean teleport(Location location, TeleportCause cause) {
        if (location == null || !online || dead)
            return false;
        if (isInsideVehicle())
            leaveVehicle();
        Location from = getLocation();
        Location to = location.clone();
        if (to.getWorld() == null)
            to.setWorld(getWorld());
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, to, cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null)
            return false;
        World fromWorld = getWorld();
        setPosition(event.getTo());
        setFallDistance(0);
        if (fromWorld != getWorld())
            server.fireEvent("org.bukkit.event.player.PlayerChangedWorldEvent", this, fromWorld);
        return true;
    }

    public boolean isSneaking() {
        return handle.isShiftKeyDown();
    }

    public void setSneaking(boolean sneak) {
        handle.setShiftKeyDown(sneak);
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public Location getBedSpawnLocation() {
        return bedSpawn == null ? null : bedSpawn.clone();
    }

    public Location getRespawnLocation() {
        return getBedSpawnLocation();
    }

    public void setBedSpawnLocation(Location location) {
        bedSpawn = location == null ? null : location.clone();
    }

    public void setBedSpawnLocation(Location location, boolean force) {
        // force is ignored and the location is always stored, where the server with force false
        // keeps it only while a bed is there.
        setBedSpawnLocation(location);
    }

    public void setRespawnLocation(Location location) {
        setBedSpawnLocation(location);
    }

    public void setRespawnLocation(Location location, boolean force) {
        // force is ignored as in setBedSpawnLocation: the location is always stored, whether or
        // not a bed or anchor is there.
        setBedSpawnLocation(location);
    }

    public Location getCompassTarget() {
        return compassTarget == null ? getWorld().getSpawnLocation() : compassTarget.clone();
    }

    public void setCompassTarget(Location loc) {
        compassTarget = loc == null ? null : loc.clone();
    }

    public Location getLastDeathLocation() {
        return lastDeathLocation == null ? null : lastDeathLocation.clone();
    }

    public void setLastDeathLocation(Location location) {
        lastDeathLocation = location == null ? null : location.clone();
    }

    // Flying and speed

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean flight) {
        if (!flight && flying)
            flying = false;
        allowFlight = flight;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean value) {
        if (value && !allowFlight)
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    public float getFlySpeed() {
        return flySpeed;
    }

    public void setFlySpeed(float value) {
        checkSpeed(value);
        flySpeed = value;
    }

    public float getWalkSpeed() {
        return walkSpeed;
    }

    public void setWalkSpeed(float value) {
        checkSpeed(value);
        walkSpeed = value;
    }

    private static void checkSpeed(float speed) {
        if (speed < -1f)
            throw new IllegalArgumentException(speed + " is too low");
        if (speed > 1f)
            throw new IllegalArgumentException(speed + " is too high");
    }

    /** Creative and spectator may fly; survival and adventure may not. */
    @Override
    public void setGameMode(GameMode mode) {
        if (mode == null)
            throw new IllegalArgumentException("GameMode cannot be null");
        if (mode == getGameMode())
            return;
        Event event = server.fireEvent("org.bukkit.event.player.PlayerGameModeChangeEvent", this, mode);
        if (event instanceof Cancellable && ((Cancellable) event).isCancelled())
            return;
        super.setGameMode(mode);
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) {
            allowFlight = true;
            if (mode == GameMode.SPECTATOR)
                flying = true;
        } else {
            allowFlight = false;
            flying = false;
        }
    }

    @Override
    protected boolean canTakeDamage() {
        return online && (getGameMode() == GameMode.SURVIVAL || getGameMode() == GameMode.ADVENTURE);
    }

    // Food

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int value) {
        foodLevel = value;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float value) {
        saturation = value;
    }

    public float getExhaustion() {
        return exhaustion;
    }

    public void setExhaustion(float value) {
        exhaustion = value;
    }

    // Experience

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        if (level < 0)
            throw new IllegalArgumentException("Experience level must not be negative (" + level + ")");
        this.level = level;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        if (exp < 0.0f || exp > 1.0f)
            throw new IllegalArgumentException("Experience progress must be between 0.0 and 1.0 (" + exp + ")");
        this.exp = exp;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public void setTotalExperience(int exp) {
        if (exp < 0)
            throw new IllegalArgumentException("Total experience points must not be negative (" + exp + ")");
        totalExperience = exp;
    }

    /** Points needed from the start of the current level to the next. */
    public int getExpToLevel() {
        if (level >= 30)
            return 112 + (level - 30) * 9;
        if (level >= 15)
            return 37 + (level - 15) * 5;
        return 7 + level * 2;
    }

    /** Adds points as the game does: the bar fills and rolls over into levels. */
    public void giveExp(int amount) {
        exp += (float) amount / (float) getExpToLevel();
        totalExperience = (int) Math.max(0, Math.min(Integer.MAX_VALUE, (long) totalExperience + amount));
        while (exp < 0.0f) {
            float f = exp * getExpToLevel();
            if (level > 0) {
                level--;
                exp = 1.0f + f / getExpToLevel();
            } else {
                level = 0;
                exp = 0.0f;
            }
        }
        while (exp >= 1.0f) {
            exp = (exp - 1.0f) * getExpToLevel();
            level++;
            exp /= getExpToLevel();
        }
    }

    public void giveExp(int amount, boolean applyMending) {
        // applyMending is ignored and every point goes to the bar, where the server can first
        // spend the points repairing items with mending.
        giveExp(amount);
    }

    public void giveExpLevels(int amount) {
        level = Math.max(0, level + amount);
        if (level == 0)
            exp = 0;
    }

    /**
     * Does nothing here; the server sends the client a bar that differs from the real experience.
     */
    public void sendExperienceChange(float progress) {
    }

    /**
     * Does nothing here either; the server would show the given progress and level on the client
     * only.
     */
    public void sendExperienceChange(float progress, int level) {
    }

    // Health display

    public double getHealthScale() {
        return healthScale;
    }

    public void setHealthScale(double scale) {
        if (scale <= 0)
            throw new IllegalArgumentException("Must be greater than 0");
        healthScale = scale;
    }

    public boolean isHealthScaled() {
        return healthScaled;
    }

    public void setHealthScaled(boolean scale) {
        healthScaled = scale;
    }

    // Death and respawn

    /** Death: PlayerDeathEvent (when the API has it), the death message to everyone, respawn next tick. */
    @Override
    protected void die() {
        health = 0;
        dead = true;
        lastDeathLocation = getLocation();
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents())
            if (item != null)
                drops.add(item);
        int droppedExp = Math.min(level * 7, 100);
        String message = name + " died";
        Event event = server.fireEvent("org.bukkit.event.entity.PlayerDeathEvent", this,
            org.bukkit.damage.DamageSource.builder(org.bukkit.damage.DamageType.GENERIC).build(), drops, droppedExp, message);
        Object keep = StandInServer.get(event, "getKeepInventory");
        Object keepLevel = StandInServer.get(event, "getKeepLevel");
        Object msg = event == null ? message : StandInServer.get(event, "getDeathMessage");
        // Items are cleared but never dropped into the world as the server does; they appear only
        // in the event's drop list.
        if (!Boolean.TRUE.equals(keep))
            inventory.clear();
        if (!Boolean.TRUE.equals(keepLevel)) {
            level = 0;
            exp = 0;
            totalExperience = 0;
        }
        clearActivePotionEffects();
        if (msg != null && !msg.toString().isEmpty())
            server.broadcastMessage(msg.toString());
        synchronized (statistics) {
            statistics.merge("DEATHS", 1, Integer::sum);
            statistics.put("TIME_SINCE_DEATH", 0);
        }
        // tick then respawns the player at the next tick while online, where in the game the
        // client has to ask to respawn first.
        respawnPending = true;
    }

    /** Back to life at the bed spawn or the world spawn (PlayerRespawnEvent may change it). */
    public void spigotRespawn() {
        if (dead)
            respawn();
    }

    void respawn() {
        respawnPending = false;
        boolean bed = bedSpawn != null;
        Location to = bed ? bedSpawn.clone() : server.getWorlds().get(0).getSpawnLocation().add(0.5, 0, 0.5);
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, to, bed);
        server.getPluginManager().callEvent(event);
        dead = false;
        health = getMaxHealth();
        foodLevel = 20;
        saturation = 5.0f;
        exhaustion = 0;
        fireTicks = -20;
        setFallDistance(0);
        setRemainingAir(getMaximumAir());
        setPosition(event.getRespawnLocation() == null ? to : event.getRespawnLocation());
        world.addEntity(this);
    }

    // Profile

    private StandInPlayerProfile profile;

    public com.destroystokyo.paper.profile.PlayerProfile getPlayerProfile() {
        if (profile == null)
            profile = new StandInPlayerProfile(getUniqueId(), name);
        return profile.clone();
    }

    /** Takes the profile's textures (and name); the id stays the player's. */
    public void setPlayerProfile(com.destroystokyo.paper.profile.PlayerProfile newProfile) {
        StandInPlayerProfile p = new StandInPlayerProfile(getUniqueId(), newProfile.getName() == null ? name : newProfile.getName());
        p.setTextures(newProfile.getTextures());
        profile = p;
    }

    // Visibility

    public boolean canSee(Player player) {
        synchronized (hidden) {
            return !hidden.containsKey(player.getUniqueId());
        }
    }

    /** Entities (by id) this player sees although they are not visible by default, and those hidden from it, each with the plugins that asked. */
    private final Map<UUID, Set<Plugin>> shownEntities = new HashMap<>();
    private final Map<UUID, Set<Plugin>> hiddenEntities = new HashMap<>();

    public void hideEntity(Plugin plugin, org.bukkit.entity.Entity entity) {
        if (entity == null || entity == this)
            return;
        synchronized (hidden) {
            shownEntities.remove(entity.getUniqueId());
            hiddenEntities.computeIfAbsent(entity.getUniqueId(), k -> new HashSet<>()).add(plugin);
        }
    }

    public void showEntity(Plugin plugin, org.bukkit.entity.Entity entity) {
        if (entity == null)
            return;
        synchronized (hidden) {
            Set<Plugin> by = hiddenEntities.get(entity.getUniqueId());
            if (by != null) {
                by.remove(plugin);
                if (by.isEmpty())
                    hiddenEntities.remove(entity.getUniqueId());
            }
            if (!entity.isVisibleByDefault())
                shownEntities.computeIfAbsent(entity.getUniqueId(), k -> new HashSet<>()).add(plugin);
        }
    }

    /** A removed entity is seen by nobody. */
    public boolean canSee(org.bukkit.entity.Entity entity) {
        if (entity == null || !entity.isValid())
            return false;
        if (entity instanceof Player)
            return canSee((Player) entity);
        synchronized (hidden) {
            if (hiddenEntities.containsKey(entity.getUniqueId()))
                return false;
            return entity.isVisibleByDefault() || shownEntities.containsKey(entity.getUniqueId());
        }
    }

    public void hidePlayer(Plugin plugin, Player player) {
        if (player == this)
            return;
        synchronized (hidden) {
            hidden.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>()).add(plugin);
        }
    }

    @Deprecated
    public void hidePlayer(Player player) {
        hidePlayer(null, player);
    }

    public void showPlayer(Plugin plugin, Player player) {
        synchronized (hidden) {
            Set<Plugin> by = hidden.get(player.getUniqueId());
            if (by == null)
                return;
            by.remove(plugin);
            if (by.isEmpty())
                hidden.remove(player.getUniqueId());
        }
    }

    @Deprecated
    public void showPlayer(Player player) {
        showPlayer(null, player);
    }

    // Time and weather of this player

    public long getPlayerTime() {
        return playerTimeRelative ? world.getFullTime() + playerTime : playerTime;
    }

    public long getPlayerTimeOffset() {
        return playerTime;
    }

    public void setPlayerTime(long time, boolean relative) {
        playerTime = time;
        playerTimeRelative = relative;
    }

    public boolean isPlayerTimeRelative() {
        return playerTimeRelative;
    }

    public void resetPlayerTime() {
        setPlayerTime(0, true);
    }

    public org.bukkit.WeatherType getPlayerWeather() {
        return playerWeather;
    }

    public void setPlayerWeather(org.bukkit.WeatherType type) {
        playerWeather = type;
    }

    public void resetPlayerWeather() {
        playerWeather = null;
    }

    // Advancements

    private final Map<org.bukkit.NamespacedKey, StandInAdvancementProgress> advancements = new HashMap<>();

    public org.bukkit.advancement.AdvancementProgress getAdvancementProgress(org.bukkit.advancement.Advancement advancement) {
        synchronized (advancements) {
            StandInAdvancementProgress progress = advancements.get(advancement.getKey());
            // an advancement added again under the same key starts with no progress
            if (progress == null || progress.getAdvancement() != advancement) {
                progress = new StandInAdvancementProgress(advancement, this);
                advancements.put(advancement.getKey(), progress);
            }
            return progress;
        }
    }

    // Scoreboard

    public Scoreboard getScoreboard() {
        return scoreboard == null ? server.getScoreboardManager().getMainScoreboard() : scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        if (scoreboard == null)
            throw new IllegalArgumentException("Scoreboard cannot be null");
        this.scoreboard = scoreboard;
    }

    // Dialogs

    private io.papermc.paper.dialog.Dialog openDialog = null;

    private static String legacy(net.kyori.adventure.text.Component text) {
        return text == null ? "" : net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection().serialize(text);
    }

    /** Prints "[NAME] [dialog] TITLE", each body part, "[input KEY] LABEL: VALUE" per input and "[button N] LABEL" per button. */
    @Override
    public void showDialog(io.papermc.paper.dialog.Dialog dialog) {
        if (!online || dialog == null)
            return;
        openDialog = dialog;
        io.papermc.paper.registry.data.dialog.DialogBase base = dialog.base();
        server.getOutput().print(name, "[dialog] " + legacy(base.title()));
        for (io.papermc.paper.registry.data.dialog.body.DialogBody one : base.body()) {
            if (one instanceof io.papermc.paper.registry.data.dialog.body.DialogBody.PlainMessageDialogBody)
                server.getOutput().print(name, legacy(((io.papermc.paper.registry.data.dialog.body.DialogBody.PlainMessageDialogBody) one).contents()));
            else if (one instanceof io.papermc.paper.registry.data.dialog.body.DialogBody.ItemDialogBody) {
                io.papermc.paper.registry.data.dialog.body.DialogBody.ItemDialogBody item = (io.papermc.paper.registry.data.dialog.body.DialogBody.ItemDialogBody) one;
                server.getOutput().print(name, "[item] " + describe(item.item()) + (item.description() == null ? "" : " " + legacy(item.description().contents())));
            }
        }
        for (java.util.Map.Entry<String, Object> one : dialogValues(base).entrySet()) {
            io.papermc.paper.registry.data.dialog.input.DialogInput input = base.inputs().stream().filter(i -> i.key().equals(one.getKey())).findFirst().get();
            server.getOutput().print(name, "[input " + one.getKey() + "] " + legacy(input.label()) + ": " + one.getValue());
        }
        java.util.List<io.papermc.paper.registry.data.dialog.ActionButton> buttons = dialog.type().buttons();
        for (int i = 0; i < buttons.size(); i++)
            server.getOutput().print(name, "[button " + i + "] " + legacy(buttons.get(i).label()));
    }

    /** The value each input starts with, by key. */
    private static java.util.Map<String, Object> dialogValues(io.papermc.paper.registry.data.dialog.DialogBase base) {
        java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
        for (io.papermc.paper.registry.data.dialog.input.DialogInput one : base.inputs()) {
            Object value = null;
            if (one instanceof io.papermc.paper.registry.data.dialog.input.TextDialogInput)
                value = ((io.papermc.paper.registry.data.dialog.input.TextDialogInput) one).initial();
            else if (one instanceof io.papermc.paper.registry.data.dialog.input.BooleanDialogInput)
                value = ((io.papermc.paper.registry.data.dialog.input.BooleanDialogInput) one).initial();
            else if (one instanceof io.papermc.paper.registry.data.dialog.input.NumberRangeDialogInput) {
                io.papermc.paper.registry.data.dialog.input.NumberRangeDialogInput range = (io.papermc.paper.registry.data.dialog.input.NumberRangeDialogInput) one;
                value = range.initial() != null ? range.initial() : range.start();
            } else if (one instanceof io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput) {
                for (io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput.OptionEntry entry : ((io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput) one).entries())
                    if (value == null || entry.initial())
                        value = entry.id();
            }
            values.put(one.key(), value);
        }
        return values;
    }

    /**
     * The player presses button N of the open dialog, its inputs holding the values they started with: the dialog
     * closes and the button's action runs. False when no dialog is open or it has no such button.
     */
    public boolean pressDialogButton(int index) {
        io.papermc.paper.dialog.Dialog dialog = openDialog;
        if (dialog == null || index < 0 || index >= dialog.type().buttons().size())
            return false;
        openDialog = null;
        io.papermc.paper.registry.data.dialog.action.DialogAction action = dialog.type().buttons().get(index).action();
        if (action instanceof io.papermc.paper.registry.data.dialog.action.DialogAction.CustomClickAction) {
            java.util.Map<String, Object> values = dialogValues(dialog.base());
            io.papermc.paper.dialog.DialogResponseView response = new io.papermc.paper.dialog.DialogResponseView() {
                @Override
                public String getText(String key) {
                    Object v = values.get(key);
                    return v instanceof String ? (String) v : null;
                }

                @Override
                public Boolean getBoolean(String key) {
                    Object v = values.get(key);
                    return v instanceof Boolean ? (Boolean) v : null;
                }

                @Override
                public Float getFloat(String key) {
                    Object v = values.get(key);
                    return v instanceof Float ? (Float) v : null;
                }

                @Override
                public java.util.Map<String, Object> payload() {
                    return values;
                }
            };
            // this stand-in's players are no adventure audiences: callbacks know their player
            ((io.papermc.paper.registry.data.dialog.action.DialogAction.CustomClickAction) action).callback().accept(response, net.kyori.adventure.audience.Audience.empty());
        } else if (action instanceof io.papermc.paper.registry.data.dialog.action.DialogAction.StaticAction) {
            net.kyori.adventure.text.event.ClickEvent click = ((io.papermc.paper.registry.data.dialog.action.DialogAction.StaticAction) action).value();
            if (click.action() == net.kyori.adventure.text.event.ClickEvent.Action.RUN_COMMAND)
                performCommand(click.value().startsWith("/") ? click.value().substring(1) : click.value());
            else
                server.getOutput().print(name, "[" + click.action() + "] " + click.value());
        }
        return true;
    }

    public boolean hasOpenDialog() {
        return openDialog != null;
    }

    // Windows

    /** Prints "[NAME] [window] TITLE" and one line per non-empty slot of the top inventory. */
    @Override
    protected void windowOpened(StandInInventoryView view) {
        if (!online)
            return;
        // a window replaces the dialog screen
        openDialog = null;
        server.getOutput().print(name, "[window] " + view.getTitle());
        org.bukkit.inventory.Inventory top = view.getTopInventory();
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            if (item == null || item.getType() == Material.AIR)
                continue;
            server.getOutput().print(name, "[slot " + i + "] " + describe(item));
        }
    }

    /** Prints "[NAME] [slot N] ..." for each slot of the top inventory a click changed ("empty" when emptied). */
    @Override
    protected void windowChanged(StandInInventoryView view, ItemStack[] before) {
        if (!online)
            return;
        org.bukkit.inventory.Inventory top = view.getTopInventory();
        for (int i = 0; i < top.getSize() && i < before.length; i++) {
            ItemStack item = top.getItem(i);
            if (item != null && item.getType() == Material.AIR)
                item = null;
            if (item == null ? before[i] == null || before[i].getType() == Material.AIR : item.equals(before[i]))
                continue;
            server.getOutput().print(name, "[slot " + i + "] " + describe(item));
        }
    }

    /** Prints "[NAME] [sign editor] X Y Z SIDE"; what the player then writes comes with the sign verb. */
    @Override
    public void openSign(org.bukkit.block.Sign sign, org.bukkit.block.sign.Side side) {
        if (!online || sign == null)
            return;
        org.bukkit.block.Block block = sign.getBlock();
        server.getOutput().print(name, "[sign editor] " + block.getX() + " " + block.getY() + " " + block.getZ() + " " + (side == null ? "FRONT" : side.name()));
    }

    /** Prints "[NAME] [book] TITLE" and "[NAME] [page N] TEXT" for each page (colour codes removed, lines joined by " | "). */
    @Override
    public void openBook(ItemStack book) {
        if (!online || book == null || !(book.getItemMeta() instanceof org.bukkit.inventory.meta.BookMeta))
            return;
        org.bukkit.inventory.meta.BookMeta meta = (org.bukkit.inventory.meta.BookMeta) book.getItemMeta();
        server.getOutput().print(name, "[book] " + (meta.hasTitle() ? meta.getTitle() : ""));
        List<String> pages = meta.getPages();
        for (int i = 0; i < pages.size(); i++)
            server.getOutput().print(name, "[page " + (i + 1) + "] " + pages.get(i).replace("\n", " | "));
    }

    private static String describe(ItemStack item) {
        if (item == null)
            return "empty";
        String line = item.getType().name() + " x" + item.getAmount();
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName())
                line += " " + meta.getDisplayName();
        }
        return line;
    }

    /**
     * Does nothing here; the server resends the inventory to the client.
     */
    public void updateInventory() {
    }

    /**
     * Does nothing here; the server resends the command list to the client.
     */
    public void updateCommands() {
    }

    // Statistics: counters by "STATISTIC", "STATISTIC:MATERIAL" or "STATISTIC:ENTITY_TYPE"

    static String statKey(org.bukkit.Statistic statistic, Object qualifier) {
        if (statistic == null)
            throw new IllegalArgumentException("Statistic cannot be null");
        org.bukkit.Statistic.Type type = statistic.getType();
        if (qualifier == null && type != org.bukkit.Statistic.Type.UNTYPED)
            throw new IllegalArgumentException("Must supply additional parameter for this statistic");
        if (qualifier instanceof Material && type != org.bukkit.Statistic.Type.BLOCK && type != org.bukkit.Statistic.Type.ITEM)
            throw new IllegalArgumentException("This statistic does not take a Material parameter");
        if (qualifier instanceof org.bukkit.entity.EntityType && type != org.bukkit.Statistic.Type.ENTITY)
            throw new IllegalArgumentException("This statistic does not take an EntityType parameter");
        return qualifier == null ? statistic.name() : statistic.name() + ":" + ((Enum<?>) qualifier).name();
    }

    int getStatisticValue(String key) {
        synchronized (statistics) {
            return statistics.getOrDefault(key, 0);
        }
    }

    void setStatisticValue(String key, int value) {
        if (value < 0)
            throw new IllegalArgumentException("Value must be greater than or equal to 0");
        synchronized (statistics) {
            statistics.put(key, value);
        }
    }

    public int getStatistic(org.bukkit.Statistic statistic) {
        return getStatisticValue(statKey(statistic, null));
    }

    public int getStatistic(org.bukkit.Statistic statistic, Material material) {
        return getStatisticValue(statKey(statistic, material));
    }

    public int getStatistic(org.bukkit.Statistic statistic, org.bukkit.entity.EntityType entityType) {
        return getStatisticValue(statKey(statistic, entityType));
    }

    public void setStatistic(org.bukkit.Statistic statistic, int newValue) {
        setStatisticValue(statKey(statistic, null), newValue);
    }

    public void setStatistic(org.bukkit.Statistic statistic, Material material, int newValue) {
        setStatisticValue(statKey(statistic, material), newValue);
    }

    public void setStatistic(org.bukkit.Statistic statistic, org.bukkit.entity.EntityType entityType, int newValue) {
        setStatisticValue(statKey(statistic, entityType), newValue);
    }

    public void incrementStatistic(org.bukkit.Statistic statistic) {
        incrementStatistic(statistic, 1);
    }

    public void incrementStatistic(org.bukkit.Statistic statistic, int amount) {
        if (amount <= 0)
            throw new IllegalArgumentException("Amount must be greater than 0");
        String k = statKey(statistic, null);
        setStatisticValue(k, getStatisticValue(k) + amount);
    }

    public void incrementStatistic(org.bukkit.Statistic statistic, Material material, int amount) {
        if (amount <= 0)
            throw new IllegalArgumentException("Amount must be greater than 0");
        String k = statKey(statistic, material);
        setStatisticValue(k, getStatisticValue(k) + amount);
    }

    public void incrementStatistic(org.bukkit.Statistic statistic, org.bukkit.entity.EntityType entityType, int amount) {
        if (amount <= 0)
            throw new IllegalArgumentException("Amount must be greater than 0");
        String k = statKey(statistic, entityType);
        setStatisticValue(k, getStatisticValue(k) + amount);
    }

    public void decrementStatistic(org.bukkit.Statistic statistic, int amount) {
        // No check on amount here, and the value stops at 0; the server rejects an amount of 0 or
        // less and a result below 0 with IllegalArgumentException.
        String k = statKey(statistic, null);
        setStatisticValue(k, Math.max(0, getStatisticValue(k) - amount));
    }

    private void tickStatistics() {
        synchronized (statistics) {
            for (String k : new String[] { "PLAY_ONE_MINUTE", "TOTAL_WORLD_TIME", "TIME_SINCE_DEATH", "TIME_SINCE_REST" })
                statistics.merge(k, 1, Integer::sum);
            if (isSneaking())
                statistics.merge("SNEAK_TIME", 1, Integer::sum);
        }
    }

    // Other player things

    private boolean affectsSpawning = true;

    public boolean getAffectsSpawning() {
        return affectsSpawning;
    }

    public void setAffectsSpawning(boolean affects) {
        affectsSpawning = affects;
    }

    private final List<String> soundsHeard = Collections.synchronizedList(new ArrayList<>());

    /** The sounds played to this player so far (their names), for tests: sounds are heard, not printed. */
    public List<String> getSoundsHeard() {
        synchronized (soundsHeard) {
            return new ArrayList<>(soundsHeard);
        }
    }

    public void playSound(Location location, org.bukkit.Sound sound, float volume, float pitch) {
        // Only the name is recorded; no sound is played and location, volume and pitch are
        // dropped.
        if (sound != null)
            soundsHeard.add(sound.name());
    }

    /**
     * Neither recorded in getSoundsHeard nor played, unlike the Sound variant, while the server
     * plays the sound to the client.
     */
    public void playSound(Location location, String sound, float volume, float pitch) {
    }

    /**
     * Neither recorded nor played here; the server plays the sound from the entity.
     */
    public void playSound(org.bukkit.entity.Entity entity, org.bukkit.Sound sound, float volume, float pitch) {
    }

    /**
     * Does nothing, and getSoundsHeard keeps its list; the server stops the client's sounds.
     */
    public void stopAllSounds() {
    }

    /** How many particle shows the player was sent (as the real server sends a packet each). */
    private final java.util.concurrent.atomic.AtomicLong particlesShown = new java.util.concurrent.atomic.AtomicLong();

    public long getParticlesShown() {
        return particlesShown.get();
    }

    public void spawnParticle(org.bukkit.Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // Only counted; no particle is shown and the arguments are ignored, where the server sends
        // them to the client.
        particlesShown.incrementAndGet();
    }

    public <T> void spawnParticle(org.bukkit.Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        particlesShown.incrementAndGet();
    }

    public void spawnParticle(org.bukkit.Particle particle, Location location, int count) {
        particlesShown.incrementAndGet();
    }

    public void spawnParticle(org.bukkit.Particle particle, double x, double y, double z, int count) {
        particlesShown.incrementAndGet();
    }


    // Data file

    File dataFile() {
        return new File(server.playerDataFolder(), getUniqueId() + ".yml");
    }

    /** Saves the player's state to world/playerdata/&lt;uuid&gt;.yml. */
    public void saveData() {
        YamlConfiguration c = new YamlConfiguration();
        c.set("name", name);
        c.set("firstPlayed", firstPlayed);
        c.set("lastPlayed", online ? System.currentTimeMillis() : lastPlayed);
        Location l = getLocation();
        c.set("location.world", l.getWorld() == null ? null : l.getWorld().getName());
        c.set("location.x", l.getX());
        c.set("location.y", l.getY());
        c.set("location.z", l.getZ());
        c.set("location.yaw", f2d(l.getYaw()));
        c.set("location.pitch", f2d(l.getPitch()));
        c.set("health", health);
        c.set("maxHealth", getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue());
        c.set("absorption", getAbsorptionAmount());
        c.set("food", foodLevel);
        c.set("saturation", f2d(saturation));
        c.set("exhaustion", f2d(exhaustion));
        c.set("level", level);
        c.set("exp", f2d(exp));
        c.set("totalExp", totalExperience);
        c.set("gameMode", getGameMode().name());
        c.set("allowFlight", allowFlight);
        c.set("flying", flying);
        c.set("walkSpeed", f2d(walkSpeed));
        c.set("flySpeed", f2d(flySpeed));
        c.set("fireTicks", fireTicks);
        c.set("air", getRemainingAir());
        c.set("fallDistance", f2d(getFallDistance()));
        c.set("invulnerable", isInvulnerable());
        c.set("heldSlot", inventory.getHeldItemSlot());
        saveItems(c, "inventory", inventory.getContents());
        saveItems(c, "enderChest", enderChest.getContents());
        List<Map<String, Object>> effects = new ArrayList<>();
        for (PotionEffect e : getActivePotionEffects()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", e.getType().getKey().toString());
            m.put("duration", e.getDuration());
            m.put("amplifier", e.getAmplifier());
            m.put("ambient", e.isAmbient());
            m.put("particles", e.hasParticles());
            m.put("icon", e.hasIcon());
            effects.add(m);
        }
        c.set("effects", effects);
        synchronized (statistics) {
            c.createSection("stats", new LinkedHashMap<>(statistics));
        }
        if (bedSpawn != null && bedSpawn.getWorld() != null) {
            c.set("bedSpawn.world", bedSpawn.getWorld().getName());
            c.set("bedSpawn.x", bedSpawn.getX());
            c.set("bedSpawn.y", bedSpawn.getY());
            c.set("bedSpawn.z", bedSpawn.getZ());
        }
        try {
            c.save(dataFile());
        } catch (IOException | RuntimeException e) {
            server.getLogger().log(Level.WARNING, "Failed to save player data for " + name, e);
        }
        // Only position, health, food, experience and game mode go into the .dat file; inventory,
        // effects, statistics and bed spawn live in the YAML alone, unlike the server's full .dat.
        saveGameData(l);
        StandInOfflinePlayer known = server.knownPlayer(getUniqueId());
        if (known != null) {
            known.setFirstPlayed(firstPlayed);
            known.setLastPlayed(c.getLong("lastPlayed"));
        }
    }

    /** The game's own data file (world/playerdata/&lt;uuid&gt;.dat), with the parts plug-ins edit in it. */
    File gameDataFile() {
        return new File(server.playerDataFolder(), getUniqueId() + ".dat");
    }

    /**
     * Writes the game's data file beside the YAML one: position (Pos, Rotation, WorldUUIDMost/Least,
     * Dimension), health, food, experience and game mode under the game's names.
     */
    private void saveGameData(Location l) {
        try {
            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
            net.minecraft.nbt.ListTag pos = new net.minecraft.nbt.ListTag();
            pos.add(net.minecraft.nbt.DoubleTag.valueOf(l.getX()));
            pos.add(net.minecraft.nbt.DoubleTag.valueOf(l.getY()));
            pos.add(net.minecraft.nbt.DoubleTag.valueOf(l.getZ()));
            tag.put("Pos", pos);
            net.minecraft.nbt.ListTag rot = new net.minecraft.nbt.ListTag();
            rot.add(net.minecraft.nbt.FloatTag.valueOf(l.getYaw()));
            rot.add(net.minecraft.nbt.FloatTag.valueOf(l.getPitch()));
            tag.put("Rotation", rot);
            if (l.getWorld() != null) {
                tag.putLong("WorldUUIDMost", l.getWorld().getUID().getMostSignificantBits());
                tag.putLong("WorldUUIDLeast", l.getWorld().getUID().getLeastSignificantBits());
                tag.putString("Dimension", "minecraft:" + l.getWorld().getEnvironment().name());
            }
            tag.putFloat("Health", (float) health);
            tag.putInt("foodLevel", foodLevel);
            tag.putFloat("foodSaturationLevel", saturation);
            tag.putFloat("foodExhaustionLevel", exhaustion);
            tag.putInt("XpLevel", level);
            tag.putFloat("XpP", exp);
            tag.putInt("XpTotal", totalExperience);
            tag.putInt("playerGameType", getGameMode().getValue());
            net.minecraft.nbt.CompoundTag bukkit = new net.minecraft.nbt.CompoundTag();
            bukkit.putLong("firstPlayed", firstPlayed);
            bukkit.putLong("lastPlayed", online ? System.currentTimeMillis() : lastPlayed);
            bukkit.putString("lastKnownName", name);
            tag.put("bukkit", bukkit);
            File f = gameDataFile();
            f.getParentFile().mkdirs();
            net.minecraft.nbt.NbtIo.writeCompressed(tag, f.toPath());
        } catch (IOException | RuntimeException e) {
            server.getLogger().log(Level.WARNING, "Failed to save game data for " + name, e);
        }
    }

    /** The position in the game's data file (plug-ins may have moved an offline player there), or null. */
    private Location gameDataLocation() {
        File f = gameDataFile();
        if (!f.exists())
            return null;
        try {
            net.minecraft.nbt.CompoundTag tag = net.minecraft.nbt.NbtIo.readCompressed(f.toPath(), net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            net.minecraft.nbt.ListTag pos = tag.getListOrEmpty("Pos");
            if (pos.size() < 3)
                return null;
            UUID worldId = new UUID(tag.getLongOr("WorldUUIDMost", 0), tag.getLongOr("WorldUUIDLeast", 0));
            World w = server.getWorld(worldId);
            if (w == null)
                w = server.getWorlds().get(0);
            net.minecraft.nbt.ListTag rot = tag.getListOrEmpty("Rotation");
            float yaw = rot.size() > 0 ? ((net.minecraft.nbt.NumericTag) rot.get(0)).box().floatValue() : 0;
            float pitch = rot.size() > 1 ? ((net.minecraft.nbt.NumericTag) rot.get(1)).box().floatValue() : 0;
            return new Location(w, pos.getDoubleOr(0, 0), pos.getDoubleOr(1, StandInWorld.GROUND_Y), pos.getDoubleOr(2, 0), yaw, pitch);
        } catch (IOException | RuntimeException e) {
            server.getLogger().log(Level.WARNING, "Failed to read game data of " + name, e);
            return null;
        }
    }

    /** A float as the double of its shortest text (0.2f is saved as 0.2). */
    private static double f2d(float f) {
        return Double.parseDouble(Float.toString(f));
    }

    private void saveItems(YamlConfiguration c, String path, ItemStack[] items) {
        ConfigurationSection section = c.createSection(path);
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null)
                continue;
            Map<String, Object> map = new LinkedHashMap<>(items[i].serialize());
            Object meta = map.get("meta");
            if (meta != null && !(meta instanceof ConfigurationSerializable) && !(meta instanceof Map) && !(meta instanceof String))
                map.remove("meta");
            section.set(String.valueOf(i), map);
        }
    }

    private static ItemStack[] loadItems(ConfigurationSection section, int size) {
        ItemStack[] items = new ItemStack[size];
        if (section == null)
            return items;
        for (String key : section.getKeys(false)) {
            try {
                int slot = Integer.parseInt(key);
                if (slot < 0 || slot >= size)
                    continue;
                Object v = section.get(key);
                Map<String, Object> map = new LinkedHashMap<>();
                if (v instanceof ConfigurationSection)
                    map.putAll(((ConfigurationSection) v).getValues(false));
                else if (v instanceof Map)
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                        map.put(String.valueOf(e.getKey()), e.getValue());
                else if (v instanceof ItemStack) {
                    items[slot] = (ItemStack) v;
                    continue;
                }
                items[slot] = ItemStack.deserialize(map);
            } catch (RuntimeException e) {
                // a broken slot stays empty
            }
        }
        return items;
    }

    /** Reloads the player's state from its data file. */
    public void loadData() {
        // Reads the YAML file and takes only the position from the .dat file, where the server
        // reloads everything from the .dat file.
        readData();
    }

    /** Loads world/playerdata/&lt;uuid&gt;.yml; false when the player never played here. */
    boolean readData() {
        File f = dataFile();
        if (!f.exists())
            return false;
        YamlConfiguration c = YamlConfiguration.loadConfiguration(f);
        playedBefore = true;
        firstPlayed = c.getLong("firstPlayed", System.currentTimeMillis());
        lastPlayed = c.getLong("lastPlayed", firstPlayed);
        World w = c.getString("location.world") == null ? null : server.getWorld(c.getString("location.world"));
        if (w == null)
            w = server.getWorlds().get(0);
        setPosition(new Location(w, c.getDouble("location.x"), c.getDouble("location.y", StandInWorld.GROUND_Y), c.getDouble("location.z"),
            (float) c.getDouble("location.yaw"), (float) c.getDouble("location.pitch")));
        Location edited = gameDataLocation();
        if (edited != null)
            setPosition(edited);
        if (c.contains("maxHealth"))
            getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(c.getDouble("maxHealth"));
        health = Math.min(getMaxHealth(), c.getDouble("health", getMaxHealth()));
        if (health <= 0)
            health = getMaxHealth();
        setAbsorptionAmount(Math.max(0, c.getDouble("absorption")));
        foodLevel = c.getInt("food", 20);
        saturation = (float) c.getDouble("saturation", 5.0);
        exhaustion = (float) c.getDouble("exhaustion", 0);
        level = c.getInt("level");
        exp = (float) c.getDouble("exp");
        totalExperience = c.getInt("totalExp");
        try {
            gameMode = GameMode.valueOf(c.getString("gameMode", "SURVIVAL"));
        } catch (IllegalArgumentException e) {
            gameMode = GameMode.SURVIVAL;
        }
        allowFlight = c.getBoolean("allowFlight");
        flying = allowFlight && c.getBoolean("flying");
        walkSpeed = (float) c.getDouble("walkSpeed", 0.2);
        flySpeed = (float) c.getDouble("flySpeed", 0.1);
        fireTicks = c.getInt("fireTicks", -20);
        setRemainingAir(c.getInt("air", 300));
        setFallDistance((float) c.getDouble("fallDistance"));
        setInvulnerable(c.getBoolean("invulnerable"));
        try {
            inventory.setHeldItemSlot(c.getInt("heldSlot"));
        } catch (IllegalArgumentException e) {
            // keep 0
        }
        inventory.setContents(loadItems(c.getConfigurationSection("inventory"), inventory.getSize()));
        enderChest.setContents(loadItems(c.getConfigurationSection("enderChest"), enderChest.getSize()));
        for (Map<?, ?> m : c.getMapList("effects")) {
            PotionEffectType type = PotionEffectType.getByKey(NamespacedKey.fromString(String.valueOf(m.get("type"))));
            if (type == null)
                continue;
            addPotionEffect(new PotionEffect(type, ((Number) m.get("duration")).intValue(), ((Number) m.get("amplifier")).intValue(),
                Boolean.TRUE.equals(m.get("ambient")), !Boolean.FALSE.equals(m.get("particles")), !Boolean.FALSE.equals(m.get("icon"))));
        }
        ConfigurationSection stats = c.getConfigurationSection("stats");
        if (stats != null)
            synchronized (statistics) {
                for (String k : stats.getKeys(false))
                    statistics.put(k, stats.getInt(k));
            }
        if (c.contains("bedSpawn.world")) {
            World bw = server.getWorld(c.getString("bedSpawn.world"));
            if (bw != null)
                bedSpawn = new Location(bw, c.getDouble("bedSpawn.x"), c.getDouble("bedSpawn.y"), c.getDouble("bedSpawn.z"));
        }
        return true;
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }

}
