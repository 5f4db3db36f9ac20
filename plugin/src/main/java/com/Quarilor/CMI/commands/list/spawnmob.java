package com.Quarilor.CMI.commands.list;

import net.Quarilor.CMILib.Colors.CMIChatColor;

import org.bukkit.DyeColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Tameable;

/**
 * Sets up a spawned mob from the options given after its type, e.g. "wolf:baby:tamed:n-&cRex".
 */
public class spawnmob {

    /**
     * Applies each option of the config (parts split by ":" or ";") to the entity; options that do
     * not fit the entity are skipped. A null config leaves the entity as it is. A tamed animal gets
     * the sender as its owner when the sender is a player.
     */
    public static void proccessMob(CommandSender sender, Entity entity, String config) {
	if (entity == null || config == null || config.isEmpty())
	    return;

	for (String one : config.split("[:;]")) {
	    String lower = one.toLowerCase();

	    if (lower.equals("glow")) {
		entity.setGlowing(true);
	    } else if (lower.equals("upwards")) {
		// A mob named "Dinnerbone" is drawn upside down.
		entity.setCustomName("Dinnerbone");
	    } else if (lower.startsWith("n-") && one.length() > 2) {
		// Underscores become spaces, "n-&cBig_Bob" shows a red "Big Bob".
		entity.setCustomName(CMIChatColor.translate(one.substring(2).replace("_", " ")));
		entity.setCustomNameVisible(true);
	    } else if ((lower.equals("noai") || lower.equals("dumb")) && entity instanceof LivingEntity) {
		((LivingEntity) entity).setAI(false);
	    } else if (lower.equals("baby") && entity instanceof Ageable) {
		((Ageable) entity).setBaby();
	    } else if (lower.equals("adult") && entity instanceof Ageable) {
		((Ageable) entity).setAdult();
	    } else if (lower.equals("tamed") && entity instanceof Tameable) {
		((Tameable) entity).setTamed(true);
		if (sender instanceof Player)
		    ((Tameable) entity).setOwner((Player) sender);
	    } else if ((lower.equals("charged") || lower.equals("charge")) && entity instanceof Creeper) {
		((Creeper) entity).setPowered(true);
	    } else if (entity instanceof Slime && lower.matches("\\d+")) {
		// A number is the slime's size, at least 1.
		try {
		    ((Slime) entity).setSize(Math.max(1, Integer.parseInt(lower)));
		} catch (NumberFormatException e) {
		}
	    } else if (entity instanceof Sheep) {
		for (DyeColor color : DyeColor.values()) {
		    if (color.name().equalsIgnoreCase(one))
			((Sheep) entity).setColor(color);
		}
	    }
	}
    }
}
