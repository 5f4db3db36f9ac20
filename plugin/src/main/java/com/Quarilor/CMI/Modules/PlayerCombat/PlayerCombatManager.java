package com.Quarilor.CMI.Modules.PlayerCombat;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import net.Quarilor.CMILib.Entities.CMIEntityType;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.entity.EntityType;

/**
 * Mob head drops from Settings/HeadDrop.yml: the chance (percent) a killed creature drops its
 * head, the same for every kind (Mobs.Chance) unless a kind has its own (Mobs.Types.[kind]).
 */
public class PlayerCombatManager {

    private static final String fileName = "HeadDrop.yml";

    private final CMI plugin;
    private double mobChance = 5D;
    private final HashMap<EntityType, Double> typeChances = new HashMap<EntityType, Double>();
    private final HashMap<EntityType, EntityHeadDrop> headDrops = new HashMap<EntityType, EntityHeadDrop>();

    public PlayerCombatManager(CMI plugin) {
	this.plugin = plugin;
	loadConfig();
    }

    public void loadConfig() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + fileName));
	c.addComment("Mobs.Chance", "Chance in percent that a killed mob drops its head");
	mobChance = c.get("Mobs.Chance", 5D);
	c.addComment("Mobs.Types", "Own chance of some kinds, as zombie: 10.0");
	typeChances.clear();
	if (!c.getC().isConfigurationSection("Mobs.Types"))
	    c.get("Mobs.Types.ender_dragon", 100D);
	if (c.getC().isConfigurationSection("Mobs.Types")) {
	    for (String key : c.getC().getConfigurationSection("Mobs.Types").getKeys(false)) {
		CMIEntityType type = CMIEntityType.get(key);
		if (type != null && type.getType() != null)
		    typeChances.put(type.getType(), c.getC().getDouble("Mobs.Types." + key));
	    }
	}
	c.save();

	headDrops.clear();
	for (CMIEntityType one : CMIEntityType.values()) {
	    if (one.getType() == null || one == CMIEntityType.PLAYER || one.getHeadTexturesMap().isEmpty())
		continue;
	    EntityHeadDrop drop = new EntityHeadDrop(one);
	    int heads = one.getHeadTexturesMap().size();
	    for (String key : one.getHeadTexturesMap().keySet())
		drop.getHeads().put(key.toLowerCase(Locale.ROOT), 100D / heads);
	    headDrops.put(one.getType(), drop);
	}
    }

    /** The heads of every kind of creature that has any. */
    public HashMap<EntityType, EntityHeadDrop> getEntityHeadDropChance() {
	return headDrops;
    }

    /** The chance in percent a killed creature of the kind drops its head. */
    public double getEntityDropHeadPercentage(EntityType type) {
	Double chance = typeChances.get(type);
	return chance == null ? mobChance : chance;
    }
}
