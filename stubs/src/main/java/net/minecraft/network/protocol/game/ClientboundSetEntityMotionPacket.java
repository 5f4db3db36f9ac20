// Stand-in for the game's server classes (net.minecraft.network.protocol.game): tells a client an entity's motion.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    /** The game clamps motion to this per axis. */
    private static final double MAX = 3.9;

    private final int id;
    private final double xa;
    private final double ya;
    private final double za;

    /**
     * Unlike the game's packet, which keeps each clamped axis as an int of the velocity times
     * 8000, this stub keeps the clamped doubles unscaled.
     */
    public ClientboundSetEntityMotionPacket(int id, Vec3 movement) {
        this.id = id;
        this.xa = Math.max(-MAX, Math.min(MAX, movement.x));
        this.ya = Math.max(-MAX, Math.min(MAX, movement.y));
        this.za = Math.max(-MAX, Math.min(MAX, movement.z));
    }

    public int getId() {
        return id;
    }

    public double getXa() {
        return xa;
    }

    public double getYa() {
        return ya;
    }

    public double getZa() {
        return za;
    }

    @Override
    public String toString() {
        return "SetEntityMotion[id=" + id + ", " + xa + ", " + ya + ", " + za + "]";
    }
}
