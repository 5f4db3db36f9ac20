package com.Quarilor.CMI.Modules.Kits;

import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.Colors.CMIChatColor;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A kit: the items it gives, the console commands it runs, how long a player waits before taking
 * it again, and what it costs (money, experience, a use out of a limited number, permissions
 * named as conditions).
 */
public class Kit {

    private final String name;
    private final List<ItemStack> items = new ArrayList<ItemStack>();
    private final List<String> commands = new ArrayList<String>();
    private final List<String> conditions = new ArrayList<String>();
    private long delay = 0L;
    private String commandName = null;
    private String displayName = null;
    private boolean enabled = true;
    private boolean dropItems = true;
    private double cost = 0D;
    private int expCost = 0;
    private int maxUsages = 0;

    public Kit(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }

    /** The name the kit has in Kits.yml. */
    public String getConfigName() {
	return name;
    }

    /** The name typed in the command: CommandName when set, else the config name. */
    public String getCommandName() {
	return commandName == null || commandName.isEmpty() ? name : commandName;
    }

    public void setCommandName(String commandName) {
	this.commandName = commandName;
    }

    /** DisplayName with its colours when set, else the command name. */
    public String getDisplayName() {
	return CMIChatColor.translate(displayName == null || displayName.isEmpty() ? getCommandName() : displayName);
    }

    public void setDisplayName(String displayName) {
	this.displayName = displayName;
    }

    public List<ItemStack> getItems() {
	return items;
    }

    /** Copies of the items the player gets. */
    public List<ItemStack> getItems(Player player) {
	List<ItemStack> list = new ArrayList<ItemStack>();
	for (ItemStack one : items) {
	    if (one != null)
		list.add(one.clone());
	}
	return list;
    }

    /** Whether the player's inventory has an empty slot for each item. */
    public boolean enoughFreeSpace(Player player) {
	int free = 0;
	for (ItemStack one : player.getInventory().getStorageContents()) {
	    if (one == null || one.getType().isAir())
		free++;
	}
	return free >= getItems(player).size();
    }

    public List<String> getCommands() {
	return commands;
    }

    /** Permissions the taker must hold. */
    public List<String> getConditions() {
	return conditions;
    }

    /**
     * Seconds before the kit can be taken again, 0 for no wait; negative for a kit taken once.
     */
    public long getDelay() {
	return delay;
    }

    public void setDelay(long delay) {
	this.delay = delay;
    }

    public boolean isEnabled() {
	return enabled;
    }

    public void setEnabled(boolean enabled) {
	this.enabled = enabled;
    }

    /** Whether items that don't fit are dropped at the taker's feet (else the kit needs room). */
    public boolean isDropItems() {
	return dropItems;
    }

    public void setDropItems(boolean dropItems) {
	this.dropItems = dropItems;
    }

    public double getCost() {
	return cost;
    }

    public void setCost(double cost) {
	this.cost = cost;
    }

    public int getExpCost() {
	return expCost;
    }

    public void setExpCost(int expCost) {
	this.expCost = expCost;
    }

    /** How many times a player may take the kit; 0 for no limit. */
    public int getMaxUsages() {
	return maxUsages;
    }

    public void setMaxUsages(int maxUsages) {
	this.maxUsages = maxUsages;
    }

    public boolean isLimitedUse() {
	return maxUsages > 0;
    }
}
