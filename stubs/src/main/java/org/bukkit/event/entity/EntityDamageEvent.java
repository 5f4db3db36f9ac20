// Stand-in for the game server API (org.bukkit.event.entity): an entity is about to take damage.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final DamageCause cause;
    private final DamageSource damageSource;
    private final double originalDamage;
    private double damage;
    private boolean cancelled;

    @Deprecated
    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        this(damagee, cause, DamageSource.builder(DamageType.GENERIC).build(), damage);
    }

    public EntityDamageEvent(Entity damagee, DamageCause cause, DamageSource damageSource, double damage) {
        super(damagee);
        this.cause = cause;
        this.damageSource = damageSource;
        this.originalDamage = damage;
        this.damage = damage;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public double getDamage() {
        return damage;
    }

    public void setDamage(double damage) {
        this.damage = damage;
    }

    /** The damage before armour and effects; handlers' changes do not count. */
    public double getFinalDamage() {
        // This stub returns the same value as getDamage, so any setDamage change shows here.
        // Bukkit instead adds the armour, resistance, absorption and other modifier amounts to the
        // base damage, and this stub does not keep those.
        return damage;
    }

    public double getOriginalDamage() {
        return originalDamage;
    }

    public DamageCause getCause() {
        return cause;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public enum DamageCause {
        KILL,
        WORLD_BORDER,
        CONTACT,
        ENTITY_ATTACK,
        ENTITY_SWEEP_ATTACK,
        PROJECTILE,
        SUFFOCATION,
        FALL,
        FIRE,
        FIRE_TICK,
        MELTING,
        LAVA,
        DROWNING,
        BLOCK_EXPLOSION,
        ENTITY_EXPLOSION,
        VOID,
        LIGHTNING,
        SUICIDE,
        STARVATION,
        POISON,
        MAGIC,
        WITHER,
        FALLING_BLOCK,
        THORNS,
        DRAGON_BREATH,
        CUSTOM,
        FLY_INTO_WALL,
        HOT_FLOOR,
        CAMPFIRE,
        CRAMMING,
        DRYOUT,
        FREEZE,
        SONIC_BOOM;

        /** By name, ignoring case; null when unknown. */
        public static DamageCause getByName(String name) {
            if (name == null)
                return null;
            for (DamageCause c : values())
                if (c.name().equalsIgnoreCase(name.replace(' ', '_')))
                    return c;
            return null;
        }
    }
}
