// Stand-in for the game server API (org.bukkit.entity): something thrown or shot.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    /** Who shot it (an entity or a block), or null. */
    ProjectileSource getShooter();

    void setShooter(ProjectileSource source);
}
