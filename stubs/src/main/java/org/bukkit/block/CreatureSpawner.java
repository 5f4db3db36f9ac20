// Stand-in for the game server API (org.bukkit.block): a mob spawner block.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends TileState {
    EntityType getSpawnedType();

    void setSpawnedType(EntityType creatureType);

    int getDelay();

    void setDelay(int delay);

    int getMinSpawnDelay();

    void setMinSpawnDelay(int delay);

    int getMaxSpawnDelay();

    void setMaxSpawnDelay(int delay);

    int getSpawnCount();

    void setSpawnCount(int spawnCount);

    int getMaxNearbyEntities();

    void setMaxNearbyEntities(int maxNearbyEntities);

    int getRequiredPlayerRange();

    void setRequiredPlayerRange(int requiredPlayerRange);

    int getSpawnRange();

    void setSpawnRange(int spawnRange);
}
