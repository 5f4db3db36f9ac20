// Stand-in for the game server API (org.bukkit.entity): a slime.
package org.bukkit.entity;

public interface Slime extends Mob {
    int getSize();

    void setSize(int sz);
}
