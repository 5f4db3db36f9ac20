// Stand-in for the game's server classes (net.minecraft.server.level): a world of the running server.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import org.bukkit.World;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, World world) {
        super(world);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Takes the player object out of this world at once. */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
    }
}
