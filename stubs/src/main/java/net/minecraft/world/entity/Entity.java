// Stand-in for the game's server classes (net.minecraft.world.entity): a game entity (position, flags, client data).
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.bukkit.craftbukkit.entity.CraftEntity;

public abstract class Entity {
    /** Ids for game entities made here; far above the ids the server gives its own entities. */
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger(1_000_000);

    protected static final int DATA_SHARED_FLAGS_ID = 0;
    protected static final int DATA_AIR_SUPPLY_ID = 1;
    protected static final int DATA_CUSTOM_NAME = 2;
    protected static final int DATA_CUSTOM_NAME_VISIBLE = 3;
    protected static final int DATA_SILENT = 4;
    protected static final int DATA_NO_GRAVITY = 5;

    private static final int FLAG_ONFIRE = 0;
    private static final int FLAG_SHIFT_KEY_DOWN = 1;
    private static final int FLAG_INVISIBLE = 5;
    private static final int FLAG_GLOWING = 6;

    private final int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private Level level;
    private double x;
    private double y;
    private double z;
    private float xRot;
    private float yRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private RemovalReason removalReason;
    protected final SynchedEntityData entityData = new SynchedEntityData();
    private CraftEntity bukkitEntity;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        entityData.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        entityData.define(DATA_AIR_SUPPLY_ID, 300);
        // This stub holds plain text or null in this slot, while the game holds an optional text
        // component.
        entityData.define(DATA_CUSTOM_NAME, null);
        entityData.define(DATA_CUSTOM_NAME_VISIBLE, false);
        entityData.define(DATA_SILENT, false);
        // This stub defines only slots 0 to 5, while the game also defines pose (6) and frozen
        // ticks (7), so packAll and getNonDefaultValues here never list those two.
        entityData.define(DATA_NO_GRAVITY, false);
    }

    /** A new id for an entity the server makes itself (same counter as the game entities here). */
    public static int nextEntityId() {
        return ENTITY_COUNTER.incrementAndGet();
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Pitch. */
    public float getXRot() {
        return xRot;
    }

    /** Yaw. */
    public float getYRot() {
        return yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Moves to the position and facing at once. */
    public void absSnapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot % 360.0F;
        this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot)) % 360.0F;
    }

    public void absSnapTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    private boolean getSharedFlag(int flag) {
        return ((Byte) entityData.get(DATA_SHARED_FLAGS_ID) & 1 << flag) != 0;
    }

    private void setSharedFlag(int flag, boolean set) {
        byte b = (Byte) entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (set ? b | 1 << flag : b & ~(1 << flag)));
    }

    public boolean isInvisible() {
        return getSharedFlag(FLAG_INVISIBLE);
    }

    public void setInvisible(boolean invisible) {
        setSharedFlag(FLAG_INVISIBLE, invisible);
    }

    public boolean isCurrentlyGlowing() {
        return getSharedFlag(FLAG_GLOWING);
    }

    public void setGlowingTag(boolean glowing) {
        setSharedFlag(FLAG_GLOWING, glowing);
    }

    public boolean isShiftKeyDown() {
        return getSharedFlag(FLAG_SHIFT_KEY_DOWN);
    }

    public void setShiftKeyDown(boolean down) {
        setSharedFlag(FLAG_SHIFT_KEY_DOWN, down);
    }

    public boolean isOnFire() {
        // This stub reads the shared flag, which no method here sets, while on the server the game
        // judges by the remaining fire ticks instead.
        return getSharedFlag(FLAG_ONFIRE);
    }

    public boolean isNoGravity() {
        return (Boolean) entityData.get(DATA_NO_GRAVITY);
    }

    public void setNoGravity(boolean noGravity) {
        entityData.set(DATA_NO_GRAVITY, noGravity);
    }

    public boolean isSilent() {
        return (Boolean) entityData.get(DATA_SILENT);
    }

    public void setSilent(boolean silent) {
        entityData.set(DATA_SILENT, silent);
    }

    /** The custom name (legacy text), or null. */
    public String getCustomNameText() {
        return (String) entityData.get(DATA_CUSTOM_NAME);
    }

    public void setCustomNameText(String name) {
        entityData.set(DATA_CUSTOM_NAME, name);
    }

    public boolean isCustomNameVisible() {
        return (Boolean) entityData.get(DATA_CUSTOM_NAME_VISIBLE);
    }

    public void setCustomNameVisible(boolean visible) {
        entityData.set(DATA_CUSTOM_NAME_VISIBLE, visible);
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    /** The box the entity takes up in the world, from its kind's width and height. */
    public AABB getBoundingBox() {
        double w = type.getWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + type.getHeight(), z + w);
    }

    /** The server API object for this entity (made by the server the first time). */
    public CraftEntity getBukkitEntity() {
        if (bukkitEntity == null) {
            if (!(level instanceof ServerLevel))
                throw new IllegalStateException("Entity is in no server world");
            bukkitEntity = ((ServerLevel) level).getServer().createBukkitEntity(this);
        }
        return bukkitEntity;
    }

    /** Ties this entity to its server API object (done by the server for the entities it makes). */
    public void setBukkitEntity(CraftEntity entity) {
        this.bukkitEntity = entity;
    }

    public void remove(RemovalReason reason) {
        // In this stub a later call overwrites the reason, while the game keeps the first one and
        // also takes the entity out of its world and off any vehicle.
        this.removalReason = reason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    protected static double randomMotion(double spread) {
        return ThreadLocalRandom.current().nextDouble() * spread * 2 - spread;
    }

    @Override
    public String toString() {
        // This stub prints the full decimals and no world, while the game prints the world name
        // and two decimals per axis.
        return getClass().getSimpleName() + "['" + type.getId() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
