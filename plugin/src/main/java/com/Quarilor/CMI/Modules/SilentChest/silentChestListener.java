package com.Quarilor.CMI.Modules.SilentChest;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;

import org.bukkit.Bukkit;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Opens chests (and every other block with an inventory) silently for the players who turned
 * silent chest on: the block itself is not opened, so nobody sees or hears it open; the player gets
 * a copy of its inventory, and the changes made in the copy are put into the block when it is closed.
 */
public class silentChestListener implements Listener {

    /** The players with silent chest on (players with it off are not kept). */
    public static final ConcurrentHashMap<UUID, Boolean> toggledSilentChest = new ConcurrentHashMap<UUID, Boolean>();

    private final CMI plugin;

    public silentChestListener(CMI plugin) {
	this.plugin = plugin;
    }

    /** The copy window of a block's inventory. */
    private static class SilentHolder implements InventoryHolder {
	private final Inventory block;
	private Inventory window;
	private ItemStack[] opened;

	SilentHolder(Inventory block) {
	    this.block = block;
	}

	@Override
	public Inventory getInventory() {
	    return window;
	}
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
	if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null)
	    return;
	Player player = event.getPlayer();
	if (!Boolean.TRUE.equals(toggledSilentChest.get(player.getUniqueId())) || event.isCancelled())
	    return;
	BlockState state = event.getClickedBlock().getState();
	if (!(state instanceof Container))
	    return;
	event.setCancelled(true);

	Inventory block = ((Container) state).getInventory();
	SilentHolder holder = new SilentHolder(block);
	Inventory window = block.getType() == InventoryType.CHEST ? Bukkit.createInventory(holder, block.getSize(), block.getType().getDefaultTitle())
	    : Bukkit.createInventory(holder, block.getType());
	holder.window = window;
	holder.opened = new ItemStack[window.getSize()];
	for (int i = 0; i < block.getSize() && i < window.getSize(); i++) {
	    window.setItem(i, block.getItem(i) == null ? null : block.getItem(i).clone());
	    holder.opened[i] = block.getItem(i) == null ? null : block.getItem(i).clone();
	}
	CMILC.info("silentchest", player, "onOpen");
	player.openInventory(window);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
	if (!(event.getInventory().getHolder() instanceof SilentHolder))
	    return;
	SilentHolder holder = (SilentHolder) event.getInventory().getHolder();
	HumanEntity player = event.getPlayer();
	for (int i = 0; i < holder.block.getSize() && i < event.getInventory().getSize(); i++) {
	    ItemStack was = holder.opened[i], now = event.getInventory().getItem(i);
	    if (Objects.equals(was, now))
		continue;
	    if (Objects.equals(was, holder.block.getItem(i))) {
		holder.block.setItem(i, now);
		continue;
	    }
	    // the block changed this slot too: take out what the player took, and put in what the player left
	    if (was != null)
		for (ItemStack gone : holder.block.removeItem(was.clone()).values())
		    player.getInventory().removeItem(gone);
	    if (now != null)
		for (ItemStack left : holder.block.addItem(now.clone()).values())
		    for (ItemStack over : player.getInventory().addItem(left).values())
			player.getWorld().dropItem(player.getLocation(), over);
	}
    }
}
