// Stand-in for the game server API (org.bukkit.entity): lit TNT.
package org.bukkit.entity;

public interface TNTPrimed extends Explosive {
    int getFuseTicks();

    void setFuseTicks(int fuseTicks);
}
