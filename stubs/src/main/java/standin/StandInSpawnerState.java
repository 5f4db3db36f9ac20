// Stand-in game server: the state of a mob spawner block (what it spawns and its timings), written back by update().
package standin;

import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * The delay counts down one a tick from the tick it was set, down to 0 (this server spawns no
 * creatures from spawners); the other values stay as set.
 */
public class StandInSpawnerState extends StandInBlockState implements CreatureSpawner {

    /** What the world keeps of one spawner; the game's defaults for a new one. */
    static class Spawner {
        EntityType type;
        int delay = 20;
        long atTick;
        int minDelay = 200;
        int maxDelay = 800;
        int count = 4;
        int maxNearby = 6;
        int playerRange = 16;
        int spawnRange = 4;
    }

    private final StandInBlock block;
    private final Spawner values = new Spawner();

    StandInSpawnerState(StandInBlock block) {
        super(block);
        this.block = block;
        Spawner s = world().spawner(block.getX(), block.getY(), block.getZ());
        values.type = s.type;
        // The stored delay falls by the ticks passed since it was written. For example, 20 stored
        // at tick 100 reads 5 at tick 115 and 0 from tick 120 on. A real spawner counts down only
        // while a player is in range, and after spawning it picks a new delay.
        values.delay = (int) Math.max(0, s.delay - (world().currentTick() - s.atTick));
        values.minDelay = s.minDelay;
        values.maxDelay = s.maxDelay;
        values.count = s.count;
        values.maxNearby = s.maxNearby;
        values.playerRange = s.playerRange;
        values.spawnRange = s.spawnRange;
    }

    private StandInWorld world() {
        return (StandInWorld) block.getWorld();
    }

    public EntityType getSpawnedType() {
        return values.type;
    }

    public void setSpawnedType(EntityType creatureType) {
        values.type = creatureType;
    }

    public int getDelay() {
        return values.delay;
    }

    public void setDelay(int delay) {
        values.delay = delay;
    }

    public int getMinSpawnDelay() {
        return values.minDelay;
    }

    public void setMinSpawnDelay(int delay) {
        // Any value is kept here. Bukkit rejects a minimum spawn delay above the current maximum.
        values.minDelay = delay;
    }

    public int getMaxSpawnDelay() {
        return values.maxDelay;
    }

    public void setMaxSpawnDelay(int delay) {
        // Any value is kept here. Bukkit requires a maximum spawn delay above 0 and no lower than
        // the current minimum.
        values.maxDelay = delay;
    }

    public int getSpawnCount() {
        return values.count;
    }

    public void setSpawnCount(int spawnCount) {
        values.count = spawnCount;
    }

    public int getMaxNearbyEntities() {
        return values.maxNearby;
    }

    public void setMaxNearbyEntities(int maxNearbyEntities) {
        values.maxNearby = maxNearbyEntities;
    }

    public int getRequiredPlayerRange() {
        return values.playerRange;
    }

    public void setRequiredPlayerRange(int requiredPlayerRange) {
        values.playerRange = requiredPlayerRange;
    }

    public int getSpawnRange() {
        return values.spawnRange;
    }

    public void setSpawnRange(int spawnRange) {
        values.spawnRange = spawnRange;
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!super.update(force, applyPhysics))
            return false;
        if (getType() == org.bukkit.Material.SPAWNER) {
            Spawner s = world().spawner(block.getX(), block.getY(), block.getZ());
            s.type = values.type;
            s.delay = values.delay;
            s.atTick = world().currentTick();
            s.minDelay = values.minDelay;
            s.maxDelay = values.maxDelay;
            s.count = values.count;
            s.maxNearby = values.maxNearby;
            s.playerRange = values.playerRange;
            s.spawnRange = values.spawnRange;
        }
        return true;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return world().tileData(block.getX(), block.getY(), block.getZ());
    }
}
