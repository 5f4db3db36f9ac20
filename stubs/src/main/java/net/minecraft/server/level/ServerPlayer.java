// Stand-in for the game's server classes (net.minecraft.server.level): a player object of the running server.
package net.minecraft.server.level;

import java.util.Set;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final ClientInformation clientInformation;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    /** The player's connection; packets sent to it go to the player's client. */
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(EntityType.PLAYER, level, profile);
        this.server = server;
        this.clientInformation = clientInformation;
        // The game's constructor leaves connection null until the player joins through the player
        // list, while in this stub each player gets a packet-recording connection at once.
        this.connection = new ServerGamePacketListenerImpl(this);
        if (level != null && level.getWorld() != null) {
            Location spawn = level.getWorld().getSpawnLocation();
            if (spawn != null)
                setPos(spawn.getX(), spawn.getY(), spawn.getZ());
        }
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    @Override
    public CraftPlayer getBukkitEntity() {
        return (CraftPlayer) super.getBukkitEntity();
    }

    /**
     * Moves the player to another world (through the server API player, so the teleport event fires). Relative
     * parts are added to the current position. False when it was refused.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera,
        TeleportCause cause) {
        // This stub ignores resetCamera, while the game uses it to make the player its own camera
        // again.
        CraftPlayer player = getBukkitEntity();
        Location from = player.getLocation();
        double nx = relatives.contains(Relative.X) ? from.getX() + x : x;
        double ny = relatives.contains(Relative.Y) ? from.getY() + y : y;
        double nz = relatives.contains(Relative.Z) ? from.getZ() + z : z;
        float nyRot = relatives.contains(Relative.Y_ROT) ? from.getYaw() + yRot : yRot;
        float nxRot = relatives.contains(Relative.X_ROT) ? from.getPitch() + xRot : xRot;
        boolean done = player.teleport(new Location(level.getWorld(), nx, ny, nz, nyRot, nxRot), cause);
        if (done) {
            setLevel(level);
            absSnapTo(nx, ny, nz, nyRot, nxRot);
        }
        return done;
    }
}
