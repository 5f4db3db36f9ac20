// Stand-in for the game server API (org.bukkit.entity): a creeper.
package org.bukkit.entity;

public interface Creeper extends Monster {
    void setPowered(boolean value);
}
