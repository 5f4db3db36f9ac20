// Stand-in for the game server API (org.bukkit): a world's border.
package org.bukkit;

public interface WorldBorder {
    World getWorld();

    double getSize();

    void setSize(double newSize);

    Location getCenter();

    void setCenter(double x, double z);

    void setCenter(Location location);

    boolean isInside(Location location);

    double getMaxSize();
}
