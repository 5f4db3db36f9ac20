// Stand-in for the game's server classes (net.minecraft.world.level.storage): named folders inside a world's save.
package net.minecraft.world.level.storage;

/**
 * Only seven names exist here; the game also names other save files, such as the icon and the lock
 * file.
 */
public class LevelResource {
    public static final LevelResource PLAYER_ADVANCEMENTS_DIR = new LevelResource("advancements");
    public static final LevelResource PLAYER_STATS_DIR = new LevelResource("stats");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    public static final LevelResource PLAYER_OLD_DATA_DIR = new LevelResource("players");
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");
    public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
