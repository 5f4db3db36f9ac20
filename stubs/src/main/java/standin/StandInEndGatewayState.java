// Stand-in game server: the state of an end gateway block (its age, which runs on with the ticks, and its exit), written back by update().
package standin;

import org.bukkit.Location;
import org.bukkit.block.EndGateway;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInEndGatewayState extends StandInBlockState implements EndGateway {

    /** What the world keeps of one gateway: the age set at a tick, the exit and whether it is exact. */
    static class Gateway {
        long age;
        long atTick;
        Location exit;
        boolean exact;
    }

    private final StandInBlock block;
    private long age;
    private Location exit;
    private boolean exact;

    StandInEndGatewayState(StandInBlock block) {
        super(block);
        this.block = block;
        Gateway g = world().gateway(block.getX(), block.getY(), block.getZ());
        age = g.age + (world().currentTick() - g.atTick);
        exit = g.exit == null ? null : g.exit.clone();
        exact = g.exact;
    }

    private StandInWorld world() {
        return (StandInWorld) block.getWorld();
    }

    public long getAge() {
        return age;
    }

    public void setAge(long age) {
        this.age = age;
    }

    public Location getExitLocation() {
        return exit == null ? null : exit.clone();
    }

    public void setExitLocation(Location location) {
        exit = location == null ? null : location.clone();
    }

    public boolean isExactTeleport() {
        return exact;
    }

    public void setExactTeleport(boolean exact) {
        this.exact = exact;
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!super.update(force, applyPhysics))
            return false;
        if (getType() == org.bukkit.Material.END_GATEWAY) {
            Gateway g = world().gateway(block.getX(), block.getY(), block.getZ());
            g.age = age;
            g.atTick = world().currentTick();
            g.exit = exit == null ? null : exit.clone();
            g.exact = exact;
        }
        return true;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return world().tileData(block.getX(), block.getY(), block.getZ());
    }
}
