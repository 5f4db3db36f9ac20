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
}
