// Stand-in game server: the game-server object (net.minecraft) behind the API server.
package standin;

import java.nio.file.Path;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.level.storage.LevelResource;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.inventory.CraftItemStack;

public class StandInGameServer extends DedicatedServer {
    private final StandInServer server;

    StandInGameServer(StandInServer server) {
        this.server = server;
    }

    public StandInServer getApiServer() {
        return server;
    }

    @Override
    public ServerLevel overworld() {
        return ((StandInWorld) server.getWorlds().get(0)).getHandle();
    }

    /** Inside the main world's folder (world/playerdata, world/level.dat ...). */
    @Override
    public Path getWorldPath(LevelResource resource) {
        Path world = server.getWorkDir().toPath().resolve(server.getWorlds().get(0).getName());
        return ".".equals(resource.getId()) ? world : world.resolve(resource.getId());
    }

    /**
     * The API object for a game entity made outside the server: a player object (not online,
     * its data read by loadData), or an entity that is in no world (packet-only armour stands,
     * floating items ...). Its kind's properties are kept in the game entity.
     */
    @Override
    public CraftEntity createBukkitEntity(Entity entity) {
        World w = entity.level() == null ? null : entity.level().getWorld();
        StandInWorld world = w instanceof StandInWorld ? (StandInWorld) w : (StandInWorld) server.getWorlds().get(0);
        Location at = new Location(world, entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
        StandInEntity made;
        if (entity instanceof ServerPlayer) {
            ServerPlayer sp = (ServerPlayer) entity;
            made = new StandInPlayer(server, world, sp, sp.getGameProfile().getId(), sp.getGameProfile().getName());
        } else if (entity instanceof ArmorStand || entity instanceof Slime || entity instanceof net.minecraft.world.entity.LivingEntity)
            made = new StandInMob(server, world, entity, entity.getType().toBukkit(), at);
        else {
            made = new StandInGenericEntity(server, world, entity, entity.getType().toBukkit(), at);
            if (entity instanceof ItemEntity)
                StandInEntities.setProperty(made, "ItemStack", CraftItemStack.asBukkitCopy(((ItemEntity) entity).getItem()));
        }
        StandInEntities.addFacade(made);
        return (CraftEntity) made.self();
    }
}
