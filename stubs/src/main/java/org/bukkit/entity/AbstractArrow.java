// Stand-in for the game server API (org.bukkit.entity): arrows and tridents.
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {
    double getDamage();

    void setDamage(double damage);
}
