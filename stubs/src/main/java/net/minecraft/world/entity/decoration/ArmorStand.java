// Stand-in for the game's server classes (net.minecraft.world.entity.decoration): an armour stand.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * The box is rebuilt from the flag byte on every call, unlike the game, whose final getBoundingBox
 * returns the entity's stored box; a small stand at y=64 reaches y=64.9875 and spans 0.125 to each
 * side.
 */
public class ArmorStand extends LivingEntity {
    private static final int DATA_CLIENT_FLAGS = 15;
    public static final int CLIENT_FLAG_SMALL = 1;
    public static final int CLIENT_FLAG_SHOW_ARMS = 4;
    public static final int CLIENT_FLAG_NO_BASEPLATE = 8;
    public static final int CLIENT_FLAG_MARKER = 16;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
        entityData.define(DATA_CLIENT_FLAGS, (byte) 0);
        setHealth(20.0F);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.ARMOR_STAND, level);
        setPos(x, y, z);
    }

    private boolean flag(int mask) {
        return ((Byte) entityData.get(DATA_CLIENT_FLAGS) & mask) != 0;
    }

    private void flag(int mask, boolean set) {
        byte b = (Byte) entityData.get(DATA_CLIENT_FLAGS);
        entityData.set(DATA_CLIENT_FLAGS, (byte) (set ? b | mask : b & ~mask));
    }

    public boolean isSmall() {
        return flag(CLIENT_FLAG_SMALL);
    }

    public void setSmall(boolean small) {
        flag(CLIENT_FLAG_SMALL, small);
    }

    public boolean showArms() {
        return flag(CLIENT_FLAG_SHOW_ARMS);
    }

    public void setShowArms(boolean arms) {
        flag(CLIENT_FLAG_SHOW_ARMS, arms);
    }

    public boolean showBasePlate() {
        return !flag(CLIENT_FLAG_NO_BASEPLATE);
    }

    public void setNoBasePlate(boolean noBasePlate) {
        flag(CLIENT_FLAG_NO_BASEPLATE, noBasePlate);
    }

    public boolean isMarker() {
        return flag(CLIENT_FLAG_MARKER);
    }

    public void setMarker(boolean marker) {
        flag(CLIENT_FLAG_MARKER, marker);
    }

    /** A marker has no size; a small stand is half as big. */
    @Override
    public AABB getBoundingBox() {
        if (isMarker())
            return new AABB(getX(), getY(), getZ(), getX(), getY(), getZ());
        double scale = isSmall() ? 0.5 : 1.0;
        double w = 0.25 * scale;
        return new AABB(getX() - w, getY(), getZ() - w, getX() + w, getY() + 1.975 * scale, getZ() + w);
    }
}
