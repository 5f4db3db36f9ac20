// Stand-in for the game's server classes (net.minecraft.network.protocol.game): tells a client an entity appeared.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final double x;
    private final double y;
    private final double z;
    /**
     * This stub keeps each angle as the exact float, while the game packs each angle into one
     * byte, so its getters give it back rounded to steps of 1/256 of a turn.
     */
    private final float xRot;
    private final float yRot;
    private final EntityType<?> type;
    private final int data;
    private final Vec3 movement;
    private final double yHeadRot;

    public ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z, float xRot, float yRot, EntityType<?> type, int data, Vec3 movement,
        double yHeadRot) {
        this.id = id;
        this.uuid = uuid;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xRot = xRot;
        this.yRot = yRot;
        this.type = type;
        this.data = data;
        this.movement = movement;
        this.yHeadRot = yHeadRot;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public EntityType<?> getType() {
        return type;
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

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public double getYHeadRot() {
        return yHeadRot;
    }

    public int getData() {
        return data;
    }

    public Vec3 getMovement() {
        return movement;
    }

    @Override
    public String toString() {
        return "AddEntity[id=" + id + ", type=" + type + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
