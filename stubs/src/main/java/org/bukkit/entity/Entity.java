// Stand-in for the game server API (org.bukkit.entity): anything that exists in a world (the running server implements it).
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

/**
 * Declares the custom name methods itself and does not extend Nameable, so an entity here cannot
 * be used as a Nameable, unlike Bukkit, where Entity extends Nameable and gets these methods from
 * it.
 */
public interface Entity extends Metadatable, CommandSender, PersistentDataHolder {
    int getEntityId();

    /** Whether players see the entity unless it is hidden from them (true), or only those it is shown to (false). */
    boolean isVisibleByDefault();

    void setVisibleByDefault(boolean visible);

    boolean isPersistent();

    void setPersistent(boolean persistent);

    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean teleport(Location location, TeleportCause cause);

    Vector getVelocity();

    void setVelocity(Vector velocity);

    List<Entity> getNearbyEntities(double x, double y, double z);

    void remove();

    boolean isDead();

    boolean isValid();

    String getCustomName();

    void setCustomName(String name);
    int getFireTicks();

    void setFireTicks(int ticks);

    int getMaxFireTicks();

    float getFallDistance();

    void setFallDistance(float distance);

    EntityDamageEvent getLastDamageCause();

    void setLastDamageCause(EntityDamageEvent event);

    @Deprecated
    Entity getPassenger();

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);

    boolean removePassenger(Entity passenger);

    boolean eject();

    Entity getVehicle();

    boolean isInsideVehicle();

    boolean leaveVehicle();

    boolean isCustomNameVisible();

    void setCustomNameVisible(boolean flag);

    boolean isGlowing();

    void setGlowing(boolean flag);

    boolean hasGravity();

    void setGravity(boolean gravity);

    int getTicksLived();

    boolean isOnGround();

    void setTicksLived(int value);

    boolean isInvulnerable();

    void setInvulnerable(boolean flag);

    boolean isSilent();

    void setSilent(boolean flag);

    void playEffect(EntityEffect type);

    Component customName();

    void customName(Component customName);

    @Deprecated
    boolean setPassenger(Entity passenger);

}
