package com.Quarilor.CMI.Modules.Kits;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * A kit: the items it gives, the console commands it runs and how long a player waits before
 * taking it again.
 */
public class Kit {

    private final String name;
    private final List<ItemStack> items = new ArrayList<ItemStack>();
    private final List<String> commands = new ArrayList<String>();
    private long delay = 0L;

    public Kit(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }

    public List<ItemStack> getItems() {
	return items;
    }

    public List<String> getCommands() {
	return commands;
    }

    /**
     * Seconds before the kit can be taken again, 0 for no wait.
     */
    public long getDelay() {
	return delay;
    }

    public void setDelay(long delay) {
	this.delay = delay;
    }
}
