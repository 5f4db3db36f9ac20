// Stand-in for the game's server classes (net.minecraft.server): the game server behind the API.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import org.bukkit.craftbukkit.entity.CraftEntity;

/**
 * The running stand-in server provides these: its main world, where world data lives, and the server API object
 * for a game entity made outside the server (an offline player, a packet-only armour stand ...).
 */
public abstract class MinecraftServer {
    /** The main world. */
    public abstract ServerLevel overworld();

    /** A folder or file inside the main world's save folder. */
    public abstract Path getWorldPath(LevelResource resource);

    /** The server API object for a game entity that has none yet. */
    public abstract CraftEntity createBukkitEntity(Entity entity);
}
