// Stand-in for the game server API (org.bukkit): the server (the running server implements it).
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Declares the server calls the plugin makes as bodiless methods; only the nested Spigot class has
 * code, and it builds its settings in memory.
 */
public interface Server {
    String getName();

    String getVersion();

    String getBukkitVersion();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    boolean getOnlineMode();

    Player getPlayer(String name);

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer[] getOfflinePlayers();

    List<World> getWorlds();

    org.bukkit.block.data.BlockData createBlockData(String data);

    World getWorld(String name);

    World getWorld(UUID uid);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ScoreboardManager getScoreboardManager();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    List<Entity> selectEntities(CommandSender sender, String selector);

    Spigot spigot();

    /** The Spigot part of the server API: its settings file (spigot.yml) as read by the server. */
    PluginCommand getPluginCommand(String name);

    Logger getLogger();

    int getViewDistance();

    int getSimulationDistance();

    String getMotd();

    void setMotd(String motd);

    void setMaxPlayers(int maxPlayers);

    File getWorldContainer();

    Set<OfflinePlayer> getOperators();

    Messenger getMessenger();

    int broadcastMessage(String message);

    int broadcast(String message, String permission);

    boolean isPrimaryThread();

    ServerLinks getServerLinks();

    BanList getBanList(BanList.Type type);

    BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);

    Inventory createInventory(InventoryHolder owner, int size);

    Inventory createInventory(InventoryHolder owner, int size, String title);

    Inventory createInventory(InventoryHolder owner, InventoryType type);

    Inventory createInventory(InventoryHolder owner, InventoryType type, String title);

    UnsafeValues getUnsafe();

    boolean addRecipe(Recipe recipe);

    List<Recipe> getRecipesFor(ItemStack result);

    Iterator<Recipe> recipeIterator();

    /** Every advancement the server knows. */
    Iterator<org.bukkit.advancement.Advancement> advancementIterator();

    boolean removeRecipe(NamespacedKey key);

    MapView getMap(int id);

    org.bukkit.inventory.Merchant createMerchant(String title);

    MapView createMap(World world);

    class Spigot {
        private final YamlConfiguration config = new YamlConfiguration();

        public Spigot() {
            config.set("settings.attribute.maxHealth.max", 2048.0);
            config.set("settings.attribute.movementSpeed.max", 2048.0);
            config.set("settings.attribute.attackDamage.max", 2048.0);
        }

        /**
         * This stub returns one in-memory YAML holding only the three attribute caps set in the
         * constructor, each 2048.0, whatever spigot.yml says; in the Spigot API this base method
         * throws UnsupportedOperationException, and the running server returns the settings it
         * read from spigot.yml.
         */
        public YamlConfiguration getConfig() {
            return config;
        }
    }
}
