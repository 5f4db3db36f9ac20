// Stand-in for the game server API (org.bukkit.entity): horses, donkeys, mules and llamas.
package org.bukkit.entity;

public interface AbstractHorse extends Vehicle, Tameable {
    double getJumpStrength();

    void setJumpStrength(double strength);
}
