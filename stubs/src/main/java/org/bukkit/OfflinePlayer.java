// Stand-in for the game server API (org.bukkit): a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * Extends nothing in this stub, unlike Bukkit, where it is also a ServerOperator, AnimalTamer and
 * ConfigurationSerializable.
 */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    Player getPlayer();

    boolean hasPlayedBefore();

    long getFirstPlayed();

    long getLastPlayed();

    boolean isOp();

    void setOp(boolean value);

    boolean isBanned();

    boolean isWhitelisted();

    void setWhitelisted(boolean value);

    Location getBedSpawnLocation();
    int getStatistic(Statistic statistic);

    int getStatistic(Statistic statistic, Material material);

    int getStatistic(Statistic statistic, EntityType entityType);

    void setStatistic(Statistic statistic, int newValue);

    void setStatistic(Statistic statistic, Material material, int newValue);

    void setStatistic(Statistic statistic, EntityType entityType, int newValue);

    void incrementStatistic(Statistic statistic, int amount);

}
