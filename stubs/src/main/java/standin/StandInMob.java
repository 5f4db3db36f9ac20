// Stand-in game server: a living entity other than a player (mobs, armour stands ...).
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

public class StandInMob extends StandInLivingEntity {
    StandInMob(StandInServer server, StandInWorld world, EntityType type, Location location) {
        super(server, world, NmsBridge.create(world, type, location, true), UUID.randomUUID(), type, location);
    }

    /** Over a game entity made elsewhere (it keeps its id and place). */
    StandInMob(StandInServer server, StandInWorld world, net.minecraft.world.entity.Entity handle, EntityType type, Location location) {
        super(server, world, handle, null, type, location);
    }
}
