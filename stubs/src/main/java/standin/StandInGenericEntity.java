// Stand-in game server: an entity of any type without behaviour of its own (summoned mobs, objects).
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

public class StandInGenericEntity extends StandInEntity {
    StandInGenericEntity(StandInServer server, StandInWorld world, EntityType type, Location location) {
        super(server, world, NmsBridge.create(world, type, location, false), UUID.randomUUID(), type, location);
    }

    /** Over a game entity made elsewhere (it keeps its id and place). */
    StandInGenericEntity(StandInServer server, StandInWorld world, net.minecraft.world.entity.Entity handle, EntityType type, Location location) {
        super(server, world, handle, null, type, location);
    }
}
