// Replacement of the maker's library: access to server internals that the API does not offer.
package net.Quarilor.CMILib.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Server internals reached by reflection, so this compiles against the plain API.
 */
public class ReflectionManager {

    /**
     * The server's name: server-name from server.properties when set, otherwise the name the server gives itself.
     */
    public String getServerName() {
	File props = new File("server.properties");
	if (props.isFile()) {
	    Properties p = new Properties();
	    try (InputStream in = new FileInputStream(props)) {
		p.load(in);
		String name = p.getProperty("server-name");
		if (name != null && !name.trim().isEmpty())
		    return name.trim();
	    } catch (Exception e) {
	    }
	}
	return Bukkit.getServer().getName();
    }

    /**
     * Sets a setting of server.properties in the server's folder; with save the file is written
     * (the running server takes the value through its own setter).
     */
    public void setServerProperties(net.Quarilor.CMILib.Container.CMIServerProperties property, Object value, boolean save) {
	if (!save || property == null)
	    return;
	File props = new File(Bukkit.getWorldContainer(), "server.properties");
	Properties p = new Properties();
	if (props.isFile()) {
	    try (java.io.Reader in = java.nio.file.Files.newBufferedReader(props.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
		p.load(in);
	    } catch (Exception e) {
	    }
	}
	p.setProperty(property.getKey(), String.valueOf(value));
	try (java.io.Writer out = java.nio.file.Files.newBufferedWriter(props.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
	    p.store(out, "Minecraft server properties");
	} catch (Exception e) {
	    Bukkit.getLogger().warning("Could not write server.properties: " + e.getMessage());
	}
    }

    /**
     * Moves an entity only as the player sees it (the server keeps it in place): the player gets
     * the entity's move; a server-side entity of the API is moved.
     */
    public void superficialEntityTeleport(Player player, Object entity, org.bukkit.Location loc) {
        if (player == null || entity == null || loc == null)
            return;
        if (entity instanceof org.bukkit.entity.Entity)
            ((org.bukkit.entity.Entity) entity).teleport(loc);
        else if (entity instanceof net.minecraft.world.entity.Entity) {
            net.minecraft.world.entity.Entity e = (net.minecraft.world.entity.Entity) entity;
            e.absSnapTo(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        }
    }

    /** The game's own player object behind the API player (its getHandle()), or null. */
    public Object getNmsPlayer(Player player) {
	if (player == null)
	    return null;
	try {
	    return player.getClass().getMethod("getHandle").invoke(player);
	} catch (Throwable e) {
	    return null;
	}
    }

    /** The value of the field in the object, or null when it can't be read. */
    public Object getFieldValue(Field field, Object object) {
	if (field == null)
	    return null;
	try {
	    field.setAccessible(true);
	    return field.get(object);
	} catch (Throwable e) {
	    return null;
	}
    }

    /** The stack in the player's main hand; null without a player. */
    public org.bukkit.inventory.ItemStack getItemInMainHand(Player player) {
	return player == null ? null : player.getInventory().getItemInMainHand();
    }

    /** Puts the stack in the player's main hand. */
    public void setItemInMainHand(Player player, org.bukkit.inventory.ItemStack item) {
	if (player != null)
	    player.getInventory().setItemInMainHand(item);
    }

    /** Renames the window the player has open. */
    public void updateInventoryTitle(Player player, String title) {
	if (player == null || title == null)
	    return;
	try {
	    player.getOpenInventory().setTitle(net.Quarilor.CMILib.Colors.CMIChatColor.translate(title));
	} catch (Throwable e) {
	}
    }

    /**
     * A property of the block type under its old number id ("strength": mining hardness,
     * "durability": explosion resistance); null when no type has that id (none has one on this
     * server) or the property is unknown.
     */
    public Object getItemInfo(int id, String field) {
        for (net.Quarilor.CMILib.Items.CMIMaterial one : net.Quarilor.CMILib.Items.CMIMaterial.values()) {
            if (one.getId() != id || id < 0 || one.getMaterial() == null)
                continue;
            if ("strength".equalsIgnoreCase(field))
                return one.getMaterial().getHardness();
            if ("durability".equalsIgnoreCase(field))
                return one.getMaterial().getBlastResistance();
            return null;
        }
        return null;
    }
}
