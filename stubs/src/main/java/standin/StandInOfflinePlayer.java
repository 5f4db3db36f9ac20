// Stand-in game server: a player known by name and id, online or not.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class StandInOfflinePlayer implements OfflinePlayer {
    private final StandInServer server;
    private final UUID id;
    private volatile String name;
    private volatile long firstPlayed;
    private volatile long lastPlayed;
    private volatile StandInPlayer player;

    StandInOfflinePlayer(StandInServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    void setName(String name) {
        if (name != null)
            this.name = name;
    }

    void setPlayer(StandInPlayer player) {
        this.player = player;
    }

    void setFirstPlayed(long time) {
        firstPlayed = time;
    }

    void setLastPlayed(long time) {
        lastPlayed = time;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return id;
    }

    public boolean isOnline() {
        StandInPlayer p = player;
        return p != null && p.isOnline();
    }

    public Player getPlayer() {
        StandInPlayer p = player;
        return p != null && p.isOnline() ? p : null;
    }

    /** True when the player's data file exists. */
    public boolean hasPlayedBefore() {
        // Looks for the YAML file that saveData writes, where the server looks for the game's .dat
        // player file.
        return new java.io.File(server.playerDataFolder(), id + ".yml").exists();
    }

    public long getFirstPlayed() {
        StandInPlayer p = player;
        return p != null ? p.getFirstPlayed() : firstPlayed;
    }

    public long getLastPlayed() {
        StandInPlayer p = player;
        return p != null && p.isOnline() ? System.currentTimeMillis() : lastPlayed;
    }

    public long getLastLogin() {
        return getLastPlayed();
    }

    public long getLastSeen() {
        return getLastPlayed();
    }

    public boolean isOp() {
        return server.isOp(name);
    }

    public void setOp(boolean value) {
        if (name != null)
            server.setOp(name, value);
    }

    public boolean isBanned() {
        return name != null && server.isBanned(name);
    }

    public boolean isWhitelisted() {
        return name != null && server.isWhitelisted(name);
    }

    public void setWhitelisted(boolean value) {
        if (name != null)
            server.setWhitelisted(name, value);
    }

    public Location getBedSpawnLocation() {
        // Gives null whenever no player object is attached; the server reads an offline player's
        // bed spawn from the saved player data.
        StandInPlayer p = player;
        return p != null ? p.getBedSpawnLocation() : null;
    }

    public Location getRespawnLocation() {
        return getBedSpawnLocation();
    }

    // Statistics: the online player's, else those of the data file

    private int stat(String key) {
        StandInPlayer p = player;
        if (p != null)
            return p.getStatisticValue(key);
        java.io.File f = new java.io.File(server.playerDataFolder(), id + ".yml");
        if (!f.exists())
            return 0;
        return org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(f).getInt("stats." + key);
    }

    private void setStat(String key, int value) {
        if (value < 0)
            throw new IllegalArgumentException("Value must be greater than or equal to 0");
        StandInPlayer p = player;
        if (p != null) {
            p.setStatisticValue(key, value);
            return;
        }
        java.io.File f = new java.io.File(server.playerDataFolder(), id + ".yml");
        org.bukkit.configuration.file.YamlConfiguration c = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(f);
        c.set("stats." + key, value);
        try {
            c.save(f);
        } catch (java.io.IOException e) {
            server.getLogger().warning("Could not save statistics of " + name + ": " + e);
        }
    }

    public int getStatistic(org.bukkit.Statistic statistic) {
        return stat(StandInPlayer.statKey(statistic, null));
    }

    public int getStatistic(org.bukkit.Statistic statistic, org.bukkit.Material material) {
        return stat(StandInPlayer.statKey(statistic, material));
    }

    public int getStatistic(org.bukkit.Statistic statistic, org.bukkit.entity.EntityType entityType) {
        return stat(StandInPlayer.statKey(statistic, entityType));
    }

    public void setStatistic(org.bukkit.Statistic statistic, int newValue) {
        setStat(StandInPlayer.statKey(statistic, null), newValue);
    }

    public void setStatistic(org.bukkit.Statistic statistic, org.bukkit.Material material, int newValue) {
        setStat(StandInPlayer.statKey(statistic, material), newValue);
    }

    public void setStatistic(org.bukkit.Statistic statistic, org.bukkit.entity.EntityType entityType, int newValue) {
        setStat(StandInPlayer.statKey(statistic, entityType), newValue);
    }

    public void incrementStatistic(org.bukkit.Statistic statistic, int amount) {
        if (amount <= 0)
            throw new IllegalArgumentException("Amount must be greater than 0");
        String k = StandInPlayer.statKey(statistic, null);
        setStat(k, stat(k) + amount);
    }

    public void incrementStatistic(org.bukkit.Statistic statistic) {
        incrementStatistic(statistic, 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer && id.equals(((OfflinePlayer) o).getUniqueId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "StandInOfflinePlayer{name=" + name + ", uuid=" + id + "}";
    }
}
