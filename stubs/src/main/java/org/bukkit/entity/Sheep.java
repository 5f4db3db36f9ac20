// Stand-in for the game server API (org.bukkit.entity): a sheep.
package org.bukkit.entity;

public interface Sheep extends Animals {
    void setColor(org.bukkit.DyeColor color);
}
