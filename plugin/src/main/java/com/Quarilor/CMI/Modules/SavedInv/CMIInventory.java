package com.Quarilor.CMI.Modules.SavedInv;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/**
 * One saved inventory of a player: its id among the owner's saves, when and why it was taken, the
 * items by slot of the player's inventory (0-8 hot bar, 9-35 storage, 36-39 armour, 40 off hand)
 * and the player's state then (health, food, experience, game mode, place).
 */
public class CMIInventory {

    private final String ownerName;
    private final UUID ownerUUID;
    private int id = 0;
    private long time = 0L;
    private String reason = null;
    private String location = null;
    private GameMode gameMode = null;
    private double health = 20D;
    private int food = 20;
    private int level = 0;
    private float exp = 0F;
    private final Map<Integer, ItemStack> items = new TreeMap<Integer, ItemStack>();

    public CMIInventory(String ownerName, UUID ownerUUID) {
	this.ownerName = ownerName;
	this.ownerUUID = ownerUUID;
    }

    public String getOwnerName() {
	return ownerName;
    }

    public UUID getOwnerUUID() {
	return ownerUUID;
    }

    public int getId() {
	return id;
    }

    public void setId(int id) {
	this.id = id;
    }

    public long getTime() {
	return time;
    }

    public void setTime(long time) {
	this.time = time;
    }

    /** Why it was saved (as "death: FALL"), or null for a plain save. */
    public String getReason() {
	return reason;
    }

    public void setReason(String reason) {
	this.reason = reason;
    }

    /** The place the owner stood, as the player manager writes locations. */
    public String getLocation() {
	return location;
    }

    public void setLocation(String location) {
	this.location = location;
    }

    public GameMode getGameMode() {
	return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
	this.gameMode = gameMode;
    }

    public double getHealth() {
	return health;
    }

    public void setHealth(double health) {
	this.health = health;
    }

    public int getFood() {
	return food;
    }

    public void setFood(int food) {
	this.food = food;
    }

    public int getLevel() {
	return level;
    }

    public void setLevel(int level) {
	this.level = level;
    }

    public float getExp() {
	return exp;
    }

    public void setExp(float exp) {
	this.exp = exp;
    }

    /** The items by player inventory slot; empty slots are absent. */
    public Map<Integer, ItemStack> getItems() {
	return items;
    }

    /** Sets or (with null or air) clears the item of a slot. */
    public void setItem(int slot, ItemStack item) {
	if (item == null || item.getType().isAir())
	    items.remove(slot);
	else
	    items.put(slot, item.clone());
    }

    /** The number of stacks saved. */
    public int getItemCount() {
	return items.size();
    }

    /** Writes the save into the section. */
    public void save(ConfigurationSection section) {
	section.set("time", time);
	section.set("name", ownerName);
	section.set("uuid", ownerUUID == null ? null : ownerUUID.toString());
	section.set("reason", reason);
	section.set("location", location);
	section.set("gameMode", gameMode == null ? null : gameMode.name());
	section.set("health", health);
	section.set("food", food);
	section.set("level", level);
	section.set("exp", (double) exp);
	for (Map.Entry<Integer, ItemStack> one : items.entrySet())
	    section.set("items." + one.getKey(), one.getValue());
    }

    /** The save written into the section by save(), with its id. */
    public static CMIInventory load(int id, ConfigurationSection section) {
	UUID uuid = null;
	try {
	    uuid = UUID.fromString(section.getString("uuid"));
	} catch (IllegalArgumentException | NullPointerException e) {
	}
	CMIInventory inv = new CMIInventory(section.getString("name"), uuid);
	inv.setId(id);
	inv.setTime(section.getLong("time"));
	inv.setReason(section.getString("reason"));
	inv.setLocation(section.getString("location"));
	try {
	    inv.setGameMode(section.getString("gameMode") == null ? null : GameMode.valueOf(section.getString("gameMode")));
	} catch (IllegalArgumentException e) {
	}
	inv.setHealth(section.getDouble("health", 20D));
	inv.setFood(section.getInt("food", 20));
	inv.setLevel(section.getInt("level"));
	inv.setExp((float) section.getDouble("exp"));
	ConfigurationSection items = section.getConfigurationSection("items");
	if (items != null) {
	    for (String slot : items.getKeys(false)) {
		try {
		    inv.setItem(Integer.parseInt(slot), items.getItemStack(slot));
		} catch (NumberFormatException e) {
		}
	    }
	}
	return inv;
    }
}
