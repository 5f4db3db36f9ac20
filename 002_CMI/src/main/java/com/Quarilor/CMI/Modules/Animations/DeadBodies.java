/*
 * Shows other online players a fake sleeping pose for one player by building server packets
 * through reflection. The server version string from the plugin's version manager names each
 * CraftBukkit and server class looked up, so the same code works with whichever version is loaded.
 * A bed packet holding the player's entity id and the given coordinates goes to every other online
 * player. Any reflection failure is printed and swallowed, so callers never see an exception.
 */
package com.Quarilor.CMI.Modules.Animations;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.utils.VersionChecker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;

import net.minecraft.server.v1_12_R1.BlockPosition;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class DeadBodies {

    public static BukkitTask playFakeBed(Player player, double x, double y, double z) {
        try {
            Class<?> craftPlayer = Class.forName("org.bukkit.craftbukkit." + CMI.getInstance().getVersionCheckManager().getVersion() + ".entity.CraftPlayer");
            Method getHandle = craftPlayer.getMethod("getHandle");
            Field playerConnection = Class.forName("net.minecraft.server." + CMI.getInstance().getVersionCheckManager().getVersion() + ".EntityPlayer")
                    .getField("playerConnection");
            playerConnection.setAccessible(true);
            // The method is looked up on the field's declared type with the base Packet class as
            // its parameter, so one Method object can send any packet on any player's connection.
            Method sendPacket = playerConnection.getType()
                    .getMethod("sendPacket", Class.forName("net.minecraft.server." + CMI.getInstance().getVersionCheckManager().getVersion() + ".Packet"));
            Constructor<?> spawnPlayer = Class
                    .forName("net.minecraft.server." + CMI.getInstance().getVersionCheckManager().getVersion() + ".PacketPlayOutNamedEntitySpawn")
                    .getConstructor(Class.forName("net.minecraft.server." + CMI.getInstance().getVersionCheckManager().getVersion() + ".EntityHuman"));
            Constructor<?> bedPacket = Class.forName("net.minecraft.server." + CMI.getInstance().getVersionCheckManager().getVersion() + ".PacketPlayOutBed")
                    .getConstructor();

            int entityId = player.getEntityId();

            Object spawnPacket = spawnPlayer.newInstance(getHandle.invoke(player));
            setValue(spawnPacket, "a", entityId);

            Object packet40 = bedPacket.newInstance();
            // Field "a" of the bed packet is the entity id of the player who is drawn lying down.
            setValue(packet40, "a", entityId);
            // newer versions store the bed location as a single BlockPosition
            Field bedField = packet40.getClass().getDeclaredField("b");
            // A primitive "b" means the layout with three coordinate fields b, c and d. Otherwise
            // "b" is one object built from its (double, double, double) constructor.
            if (!bedField.getType().isPrimitive())
                setValue(packet40, "b", bedField.getType().getConstructor(double.class, double.class, double.class).newInstance(x, y, z));
            else {
                setValue(packet40, "b", x);
                setValue(packet40, "c", y);
                setValue(packet40, "d", z);
            }

            // now send the packets to the other players
            for (Player otherPlayer : Bukkit.getOnlinePlayers()) {
                // The target is skipped, so only other players see the pose.
                if (otherPlayer.equals(player))
                    continue;
                Object ePlayer = getHandle.invoke(otherPlayer);
                // Each recipient has their own connection, so it is read from that player's handle
                // on every pass.
                Object conn = playerConnection.get(ePlayer);

                sendPacket.invoke(conn, packet40);
            }
        } catch (Exception e) {
            System.out.println("Failed playing fakebed effect: " + e.getMessage());
            e.printStackTrace();
        }
        return null;

    }

    static void setValue(Object obj, String name, Object value) throws IllegalAccessException, NoSuchFieldException {
        // getDeclaredField searches only the object's own class, not its superclasses. A missing
        // name throws NoSuchFieldException, which the caller's catch handles.
        Field field = obj.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(obj, value);
    }

}
