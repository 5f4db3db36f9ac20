// Stand-in for the game server API (org.bukkit): a world (the running server implements it).
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Extends nothing in this stub, unlike Bukkit, where World is also Keyed, a PersistentDataHolder,
 * Metadatable and a PluginMessageRecipient, so a World here cannot be passed where one of those
 * types is expected.
 */
public interface World {

    String getName();

    UUID getUID();

    Environment getEnvironment();

    NamespacedKey getKey();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    Chunk getChunkAt(int x, int z);

    Chunk getChunkAt(Location location);

    Location getSpawnLocation();

    List<Player> getPlayers();

    List<Entity> getEntities();

    long getTime();

    void setTime(long time);

    int getMinHeight();

    int getMaxHeight();

    Block getHighestBlockAt(int x, int z);

    int getHighestBlockYAt(int x, int z);

    long getSeed();

    LightningStrike strikeLightning(Location loc);

    LightningStrike strikeLightningEffect(Location loc);

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Entity spawnEntity(Location loc, EntityType type);

    org.bukkit.entity.Item dropItem(Location loc, org.bukkit.inventory.ItemStack item);

    WorldBorder getWorldBorder();

    @Deprecated
    String getGameRuleValue(String rule);

    @Deprecated
    boolean setGameRuleValue(String rule, String value);

    String[] getGameRules();

    Chunk[] getLoadedChunks();

    void playSound(Location location, Sound sound, float volume, float pitch);

    File getWorldFolder();

    boolean isChunkGenerated(int x, int z);

    BlockData getBlockData(Location location);

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode);

    <T extends Entity> T spawn(Location location, Class<T> clazz);

    boolean setSpawnLocation(Location location);

    boolean unloadChunkRequest(int x, int z);

    boolean isChunkLoaded(int x, int z);

    void loadChunk(int x, int z);

    boolean regenerateChunk(int x, int z);

    boolean refreshChunk(int x, int z);

    ChunkSnapshot getEmptyChunkSnapshot(int x, int z, boolean includeBiome, boolean includeBiomeTemp);

    int getViewDistance();

    void setViewDistance(int viewDistance);

    int getSimulationDistance();

    void setSimulationDistance(int simulationDistance);

    boolean generateTree(Location location, TreeType type);

    boolean hasStorm();

    void setStorm(boolean hasStorm);

    int getWeatherDuration();

    void setWeatherDuration(int duration);

    boolean isThundering();

    void setThundering(boolean thundering);

    int getThunderDuration();

    void setThunderDuration(int duration);

    boolean isGameRule(String rule);

    <T> T getGameRuleValue(GameRule<T> rule);

    <T> T getGameRuleDefault(GameRule<T> rule);

    <T> boolean setGameRule(GameRule<T> rule, T newValue);

    enum Environment {
        NORMAL(0),
        NETHER(-1),
        THE_END(1),
        CUSTOM(-999);

        private final int id;

        Environment(int id) {
            this.id = id;
        }

        @Deprecated
        public int getId() {
            return id;
        }

        @Deprecated
        public static Environment getEnvironment(int id) {
            for (Environment e : values())
                if (e.id == id)
                    return e;
            return null;
        }
    }
}
