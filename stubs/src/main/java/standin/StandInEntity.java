// Stand-in game server: an entity in a world (position, motion, passengers, tags, data, metadata).
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.SimplePersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public abstract class StandInEntity implements org.bukkit.craftbukkit.entity.CraftEntity {
    protected final StandInServer server;
    private final int entityId;
    private final UUID uuid;
    private final EntityType type;
    protected volatile StandInWorld world;
    /** The game entity behind this one: it holds the position and the flags the game sends to clients. */
    protected final net.minecraft.world.entity.Entity handle;
    protected volatile boolean dead;
    protected volatile boolean removed;
    private boolean invulnerable;
    private boolean persistent = true;
    private volatile boolean visibleByDefault = true;
    private boolean visualFire;
    protected int fireTicks = -20;
    private int freezeTicks;
    private float fallDistance;
    private EntityDamageEvent lastDamageCause;
    private final List<StandInEntity> passengers = new ArrayList<>();
    private StandInEntity vehicle;
    protected int ticksLived = 0;
    private final Set<String> scoreboardTags = new LinkedHashSet<>();
    private final SimplePersistentDataContainer data = new SimplePersistentDataContainer();
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    protected PermissibleBase perm;
    private CommandSender.Spigot spigot;
    private Entity facade;

    /**
     * @param handle the game entity behind it (its id is this entity's id)
     * @param uuid the id to use, or null to keep the game entity's
     */
    protected StandInEntity(StandInServer server, StandInWorld world, net.minecraft.world.entity.Entity handle, UUID uuid, EntityType type, Location location) {
        this.server = server;
        this.world = world;
        this.handle = handle;
        this.entityId = handle.getId();
        if (uuid != null)
            handle.setUUID(uuid);
        this.uuid = handle.getUUID();
        this.type = type;
        if (location != null) {
            if (location.getWorld() instanceof StandInWorld)
                this.world = (StandInWorld) location.getWorld();
            handle.absSnapTo(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        }
        if (this.world != null)
            handle.setLevel(this.world.getHandle());
        handle.setBukkitEntity(this);
    }

    /** The game entity behind this one. */
    public net.minecraft.world.entity.Entity getHandle() {
        return handle;
    }

    /** The entity as plug-ins see it (a facade of its API kind, or itself). */
    public Entity self() {
        return facade != null ? facade : this;
    }

    void setFacade(Entity facade) {
        this.facade = facade;
        if (facade instanceof org.bukkit.craftbukkit.entity.CraftEntity)
            handle.setBukkitEntity((org.bukkit.craftbukkit.entity.CraftEntity) facade);
    }

    /** Called once per tick while the entity is in a world. */
    void tick() {
        ticksLived++;
        if (fireTicks > 0)
            fireTicks--;
        else if (fireTicks > -20)
            fireTicks = -20;
    }

    // Identity

    public int getEntityId() {
        return entityId;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public EntityType getType() {
        return type;
    }

    /** The custom name, else the type in words ("Armor Stand"). */
    public String getName() {
        String customName = getCustomName();
        if (customName != null)
            return customName;
        StringBuilder b = new StringBuilder();
        for (String part : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (part.isEmpty())
                continue;
            if (b.length() > 0)
                b.append(' ');
            b.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return b.toString();
    }

    public Server getServer() {
        return server;
    }

    // Location and motion

    public Location getLocation() {
        return new Location(world, handle.getX(), handle.getY(), handle.getZ(), handle.getYRot(), handle.getXRot());
    }

    public Location getLocation(Location loc) {
        if (loc != null) {
            loc.setWorld(world);
            loc.setX(handle.getX());
            loc.setY(handle.getY());
            loc.setZ(handle.getZ());
            loc.setYaw(handle.getYRot());
            loc.setPitch(handle.getXRot());
        }
        return loc;
    }

    public World getWorld() {
        return world;
    }

    /** Moves the entity without events (used by teleports and movement). */
    void setPosition(Location to) {
        if (to.getWorld() instanceof StandInWorld && to.getWorld() != world) {
            world.removeEntity(this);
            world = (StandInWorld) to.getWorld();
            if (isValid() || this instanceof StandInPlayer)
                world.addEntity(this);
        }
        handle.setLevel(world.getHandle());
        handle.absSnapTo(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
        if (this instanceof StandInPlayer)
            world.loadAround(to);
    }

    public void setRotation(float yaw, float pitch) {
        handle.setYRot(yaw);
        handle.setXRot(pitch);
    }

    public boolean teleport(Location location) {
        return teleport(location, TeleportCause.PLUGIN);
    }

    /** Moves the entity; a rider cannot be teleported (it must dismount first), as on the real server. */
    public boolean teleport(Location location, TeleportCause cause) {
        if (location == null || removed)
            return false;
        if (vehicle != null)
            return false;
        Location to = location.clone();
        if (to.getWorld() == null)
            to.setWorld(world);
        Event event = server.fireEvent("org.bukkit.event.entity.EntityTeleportEvent", self(), getLocation(), to);
        if (event instanceof Cancellable && ((Cancellable) event).isCancelled())
            return false;
        setPosition(to);
        return true;
    }

    public boolean teleport(Entity destination) {
        return teleport(destination.getLocation());
    }

    public boolean teleport(Entity destination, TeleportCause cause) {
        return teleport(destination.getLocation(), cause);
    }

    public Vector getVelocity() {
        net.minecraft.world.phys.Vec3 v = handle.getDeltaMovement();
        return new Vector(v.x, v.y, v.z);
    }

    public void setVelocity(Vector velocity) {
        // A null velocity stops the entity in this stub, while the real server rejects null with
        // an IllegalArgumentException.
        if (velocity == null)
            handle.setDeltaMovement(0, 0, 0);
        else
            handle.setDeltaMovement(velocity.getX(), velocity.getY(), velocity.getZ());
    }

    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> result = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            if (StandInEntities.unwrap(e) == this)
                continue;
            Location l = e.getLocation();
            // Here only the positions of the entities are compared. The real server instead tests
            // the other entities' bounding boxes against this entity's box grown by dx, dy and dz.
            if (Math.abs(l.getX() - handle.getX()) <= dx && Math.abs(l.getY() - handle.getY()) <= dy && Math.abs(l.getZ() - handle.getZ()) <= dz)
                result.add(e);
        }
        return result;
    }

    public boolean isOnGround() {
        double y = handle.getY();
        // Unlike the real server, which reports the game entity's own on-ground flag, this stub
        // counts the entity as on ground only when y is a whole number (within 0.000001) and the
        // block just below is solid. So an entity standing at y 64.5 on a slab is not on ground
        // here.
        if (Math.abs(y - Math.floor(y)) > 1.0E-6)
            return false;
        return world.getType((int) Math.floor(handle.getX()), (int) Math.floor(y) - 1, (int) Math.floor(handle.getZ())).isSolid();
    }

    public boolean isInWater() {
        // Only the block at the feet is checked, and only for plain WATER. The real server asks
        // the game entity, which also counts water held in waterlogged blocks.
        return world.getType((int) Math.floor(handle.getX()), (int) Math.floor(handle.getY()), (int) Math.floor(handle.getZ())) == Material.WATER;
    }

    public BlockFace getFacing() {
        int i = Math.floorMod(Math.round(handle.getYRot() / 90f), 4);
        switch (i) {
        case 0:
            return BlockFace.SOUTH;
        case 1:
            return BlockFace.WEST;
        case 2:
            return BlockFace.NORTH;
        default:
            return BlockFace.EAST;
        }
    }

    public double getHeight() {
        // Fixed for every kind of entity in this stub; the real server returns the game entity's
        // bounding-box height.
        return 1.0;
    }

    public double getWidth() {
        // Fixed for every kind of entity in this stub; the real server returns the game entity's
        // bounding-box width.
        return 0.6;
    }

    // Life

    public void remove() {
        removed = true;
        dead = true;
        eject();
        leaveVehicle();
        world.removeEntity(this);
        if (!handle.isRemoved())
            handle.remove(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
    }

    public boolean isDead() {
        return dead;
    }

    public boolean isValid() {
        return !dead && !removed;
    }

    public int getTicksLived() {
        return ticksLived;
    }

    public void setTicksLived(int value) {
        if (value < 1)
            throw new IllegalArgumentException("Age value (" + value + ") must be positive");
        ticksLived = value;
    }

    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    public void setVisibleByDefault(boolean visible) {
        this.visibleByDefault = visible;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    // Name and looks

    public String getCustomName() {
        return handle.getCustomNameText();
    }

    public void setCustomName(String name) {
        handle.setCustomNameText(name == null || name.isEmpty() ? null : name);
    }

    /** The custom name as a text component (Paper), or null. */
    public net.kyori.adventure.text.Component customName() {
        String customName = getCustomName();
        return customName == null ? null : net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection().deserialize(customName);
    }

    public void customName(net.kyori.adventure.text.Component name) {
        setCustomName(name == null ? null : net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection().serialize(name));
    }

    public boolean isCustomNameVisible() {
        return handle.isCustomNameVisible();
    }

    public void setCustomNameVisible(boolean flag) {
        handle.setCustomNameVisible(flag);
    }

    public boolean isGlowing() {
        return handle.isCurrentlyGlowing();
    }

    public void setGlowing(boolean flag) {
        handle.setGlowingTag(flag);
    }

    public boolean hasGravity() {
        return !handle.isNoGravity();
    }

    public void setGravity(boolean gravity) {
        handle.setNoGravity(!gravity);
    }

    public boolean isSilent() {
        return handle.isSilent();
    }

    public void setSilent(boolean flag) {
        handle.setSilent(flag);
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean flag) {
        // Kept only in this object; the real server sets the invulnerable flag on the game entity
        // behind it.
        invulnerable = flag;
    }

    public boolean isVisualFire() {
        return visualFire;
    }

    public void setVisualFire(boolean fire) {
        visualFire = fire;
    }

    // Fire, freezing, falling

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    public int getMaxFireTicks() {
        return 1;
    }

    public int getFreezeTicks() {
        return freezeTicks;
    }

    public void setFreezeTicks(int ticks) {
        if (ticks < 0)
            throw new IllegalArgumentException("Ticks (" + ticks + ") cannot be less than 0");
        freezeTicks = ticks;
    }

    public int getMaxFreezeTicks() {
        return 140;
    }

    public boolean isFrozen() {
        return freezeTicks >= getMaxFreezeTicks();
    }

    public float getFallDistance() {
        return fallDistance;
    }

    public void setFallDistance(float distance) {
        fallDistance = distance;
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent event) {
        lastDamageCause = event;
    }

    // Passengers and vehicles

    public Entity getPassenger() {
        synchronized (passengers) {
            return passengers.isEmpty() ? null : passengers.get(0).self();
        }
    }

    public boolean setPassenger(Entity passenger) {
        eject();
        return passenger == null || addPassenger(passenger);
    }

    public List<Entity> getPassengers() {
        List<Entity> result = new ArrayList<>();
        synchronized (passengers) {
            for (StandInEntity p : passengers)
                result.add(p.self());
        }
        return result;
    }

    public boolean addPassenger(Entity passenger) {
        StandInEntity p = StandInEntities.unwrap(passenger);
        // Null or self gives false here, while the real server throws an IllegalArgumentException
        // for both. The real server also fires a mount event that can refuse the ride; this stub
        // fires none.
        if (p == null || p == this)
            return false;
        if (p.vehicle != null)
            p.leaveVehicle();
        synchronized (passengers) {
            if (passengers.contains(p))
                return false;
            passengers.add(p);
        }
        p.vehicle = this;
        p.setPosition(getLocation().add(0, getHeight(), 0));
        return true;
    }

    public boolean removePassenger(Entity passenger) {
        StandInEntity p = StandInEntities.unwrap(passenger);
        if (p == null)
            return false;
        boolean removedOne;
        synchronized (passengers) {
            removedOne = passengers.remove(p);
        }
        if (removedOne)
            p.vehicle = null;
        return removedOne;
    }

    public boolean isEmpty() {
        synchronized (passengers) {
            return passengers.isEmpty();
        }
    }

    public boolean eject() {
        List<StandInEntity> list;
        synchronized (passengers) {
            list = new ArrayList<>(passengers);
            passengers.clear();
        }
        // Passengers are let go without any dismount event, unlike the real server, which fires
        // one for each passenger.
        for (StandInEntity p : list)
            p.vehicle = null;
        return !list.isEmpty();
    }

    public Entity getVehicle() {
        return vehicle == null ? null : vehicle.self();
    }

    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    public boolean leaveVehicle() {
        if (vehicle == null)
            return false;
        return vehicle.removePassenger(this);
    }

    /** Effects are seen, not printed; nothing to do here. */
    public void playEffect(org.bukkit.EntityEffect type) {
    }

    // Tags, data, metadata

    public Set<String> getScoreboardTags() {
        return scoreboardTags;
    }

    public boolean addScoreboardTag(String tag) {
        if (scoreboardTags.size() >= 1024)
            return false;
        return scoreboardTags.add(tag);
    }

    public boolean removeScoreboardTag(String tag) {
        return scoreboardTags.remove(tag);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public void setMetadata(String key, MetadataValue value) {
        synchronized (metadata) {
            List<MetadataValue> list = metadata.computeIfAbsent(key, k -> new ArrayList<>());
            list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
            list.add(value);
        }
    }

    public List<MetadataValue> getMetadata(String key) {
        synchronized (metadata) {
            List<MetadataValue> list = metadata.get(key);
            return list == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
        }
    }

    public boolean hasMetadata(String key) {
        synchronized (metadata) {
            List<MetadataValue> list = metadata.get(key);
            return list != null && !list.isEmpty();
        }
    }

    public void removeMetadata(String key, Plugin owningPlugin) {
        synchronized (metadata) {
            List<MetadataValue> list = metadata.get(key);
            if (list == null)
                return;
            list.removeIf(v -> v.getOwningPlugin() == owningPlugin);
            if (list.isEmpty())
                metadata.remove(key);
        }
    }

    // Command sender

    /** Messages to a plain entity go nowhere. */
    public void sendMessage(String message) {
    }

    // Text components (adventure): printed like plain messages

    public void sendMessage(net.kyori.adventure.text.Component message) {
        sendMessage(Texts.legacy(message));
    }

    public void sendMessage(net.kyori.adventure.text.Component message, net.kyori.adventure.audience.MessageType type) {
        sendMessage(Texts.legacy(message));
    }

    @SuppressWarnings("deprecation")
    public void sendMessage(net.kyori.adventure.identity.Identity source, net.kyori.adventure.text.Component message, net.kyori.adventure.audience.MessageType type) {
        sendMessage(Texts.legacy(message));
    }

    public void sendMessage(String... messages) {
        for (String m : messages)
            sendMessage(m);
    }

    public void sendMessage(UUID sender, String message) {
        sendMessage(message);
    }

    public void sendMessage(UUID sender, String... messages) {
        sendMessage(messages);
    }

    public CommandSender.Spigot spigot() {
        if (spigot == null)
            spigot = new CommandSender.Spigot(this);
        return spigot;
    }

    protected PermissibleBase perm() {
        if (perm == null)
            perm = new PermissibleBase(this);
        return perm;
    }

    public boolean isOp() {
        return false;
    }

    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change op value of an entity");
    }

    public boolean isPermissionSet(String name) {
        return perm().isPermissionSet(name);
    }

    public boolean isPermissionSet(Permission p) {
        return perm().isPermissionSet(p);
    }

    public boolean hasPermission(String name) {
        return perm().hasPermission(name);
    }

    public boolean hasPermission(Permission p) {
        return perm().hasPermission(p);
    }

    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        return perm().addAttachment(plugin, name, value);
    }

    public PermissionAttachment addAttachment(Plugin plugin) {
        return perm().addAttachment(plugin);
    }

    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value, int ticks) {
        return perm().addAttachment(plugin, name, value, ticks);
    }

    public PermissionAttachment addAttachment(Plugin plugin, int ticks) {
        return perm().addAttachment(plugin, ticks);
    }

    public void removeAttachment(PermissionAttachment attachment) {
        perm().removeAttachment(attachment);
    }

    public void recalculatePermissions() {
        perm().recalculatePermissions();
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return perm().getEffectivePermissions();
    }

    @Override
    public boolean equals(Object o) {
        StandInEntity e = StandInEntities.unwrap(o);
        return e != null && e.entityId == entityId;
    }

    @Override
    public int hashCode() {
        return 217 + entityId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + entityId + ", type=" + type + ", name=" + getName() + "}";
    }
}
