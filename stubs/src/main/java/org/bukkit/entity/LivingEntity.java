// Stand-in for the game server API (org.bukkit.entity): a living entity (mobs and players).
package org.bukkit.entity;

import java.util.Collection;
import java.util.Set;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;

/**
 * Declares a subset of the library's LivingEntity: members there such as hasLineOfSight,
 * getLastDamage and setLastDamage are absent here, so calls to them won't compile against this
 * stub.
 */
public interface LivingEntity extends Attributable, Damageable, ProjectileSource {
    boolean isCollidable();

    void setCollidable(boolean collidable);

    double getEyeHeight();

    boolean addPotionEffect(PotionEffect effect);

    boolean hasPotionEffect(PotionEffectType type);

    PotionEffect getPotionEffect(PotionEffectType type);

    void removePotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();

    int getRemainingAir();

    void setRemainingAir(int ticks);

    int getMaximumAir();
    Location getEyeLocation();

    int getNoDamageTicks();

    void setNoDamageTicks(int ticks);

    int getMaximumNoDamageTicks();

    void setMaximumAir(int ticks);

    boolean isGliding();

    void setGliding(boolean gliding);

    Player getKiller();

    boolean hasAI();

    void setAI(boolean ai);

    boolean getRemoveWhenFarAway();

    void setRemoveWhenFarAway(boolean remove);

    boolean isInvisible();

    void setInvisible(boolean invisible);

    RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode fluidCollisionMode);

    RayTraceResult rayTraceBlocks(double maxDistance);

    Block getTargetBlock(Set<Material> transparent, int maxDistance);

    EntityEquipment getEquipment();

    boolean isSwimming();

    void setSwimming(boolean swimming);

}
