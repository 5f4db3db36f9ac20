// Stand-in game server: a world's border (square around a centre).
package standin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;

public class StandInWorldBorder implements WorldBorder {
    private static final double MAX = 5.9999968E7;
    private final World world;
    private double size = MAX;
    private double centerX;
    private double centerZ;
    private double damageAmount = 0.2;
    private double damageBuffer = 5.0;
    private int warningDistance = 5;
    private int warningTime = 15;

    StandInWorldBorder(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double newSize) {
        if (newSize < 1.0 || newSize > MAX)
            throw new IllegalArgumentException("newSize must be between 1.0D and " + MAX);
        size = newSize;
    }

    /**
     * The seconds argument is ignored and the size changes at once, unlike Bukkit, where the
     * border moves to the new size over that many seconds.
     */
    public void setSize(double newSize, long seconds) {
        setSize(newSize);
    }

    public Location getCenter() {
        return new Location(world, centerX, 0, centerZ);
    }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setCenter(Location location) {
        setCenter(location.getX(), location.getZ());
    }

    public boolean isInside(Location location) {
        if (location == null || (location.getWorld() != null && location.getWorld() != world))
            return false;
        double half = size / 2.0;
        return location.getX() >= centerX - half && location.getX() < centerX + half && location.getZ() >= centerZ - half
            && location.getZ() < centerZ + half;
    }

    public double getMaxSize() {
        return MAX;
    }

    public void reset() {
        size = MAX;
        centerX = 0;
        centerZ = 0;
    }

    public double getDamageAmount() {
        return damageAmount;
    }

    public void setDamageAmount(double damage) {
        damageAmount = damage;
    }

    public double getDamageBuffer() {
        return damageBuffer;
    }

    public void setDamageBuffer(double blocks) {
        damageBuffer = blocks;
    }

    public int getWarningDistance() {
        return warningDistance;
    }

    public void setWarningDistance(int distance) {
        warningDistance = distance;
    }

    public int getWarningTime() {
        return warningTime;
    }

    public void setWarningTime(int seconds) {
        warningTime = seconds;
    }
}
