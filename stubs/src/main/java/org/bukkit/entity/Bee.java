// Stand-in for the game server API (org.bukkit.entity): a bee.
package org.bukkit.entity;

public interface Bee extends Animals {
    int getAnger();

    void setAnger(int anger);
}
