// Stand-in for the game server API (org.bukkit.entity): a shulker's homing bullet.
package org.bukkit.entity;

public interface ShulkerBullet extends Projectile {
    Entity getTarget();

    void setTarget(Entity target);
}
