// Stand-in for the game server API (org.bukkit.event.entity): an entity is damaged by another entity.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;

/** Shares the handler list of EntityDamageEvent, as in the API: its listeners see damage by an entity too. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    @Deprecated
    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        this(damager, damagee, cause, DamageSource.builder(DamageType.GENERIC).withCausingEntity(damager).withDirectEntity(damager).build(), damage);
    }

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, DamageSource damageSource, double damage) {
        super(damagee, cause, damageSource, damage);
        this.damager = damager;
    }

    /** The entity that hit (for arrows: the arrow). */
    public Entity getDamager() {
        return damager;
    }
}
