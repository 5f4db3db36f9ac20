/*
 * Runs the sell-hand GUI: after each click inside it, the total sell value of its priced stacks is
 * recomputed and shown in the title. When the GUI closes, stacks with no worth entry go back to
 * the player, priced stacks are paid for by one deposit, a summary is sent, and per-item amounts
 * are logged if selling logs are enabled. Anything that no longer fits in the player's inventory
 * is dropped at their location.
 */
package com.Quarilor.CMI.Modules.Worth;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.GUIManager;
import com.Quarilor.CMI.events.CMIGUICloseEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class WorthListener implements Listener {
    private CMI plugin;

    public WorthListener(CMI plugin) {
	this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void InventoryClickEvent(InventoryClickEvent event) {
	if (event.isCancelled())
	    return;
	Player player = (Player) event.getWhoClicked();

	if (!plugin.getGUIManager().isOpenedGui(player))
	    return;

	CMIGui gui = plugin.getGUIManager().getGui(player);
	if (!gui.getType().equals(GUIManager.CmiInventoryType.SellHand))
	    return;

	// Delayed so the inventory contents reflect the click before the title is recalculated
	Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
	    @Override
	    public void run() {
		Inventory inv = gui.getInv();

		List<ItemStack> items = new ArrayList<ItemStack>();
		for (ItemStack i : inv.getContents()) {
		    if (i != null)
			items.add(i);
		}

		Double sum = 0D;

		for (ItemStack one : items) {

		    WorthItem worth = plugin.getWorthManager().getWorth(one);
		    if (worth == null)
			continue;
		    // Each stack adds sell price times stack size, so a price of 2.5 on a stack of 10 adds
		    // 25.
		    sum += worth.getSellPrice() * one.getAmount();
		}

		String format = plugin.getEconomyManager().format(sum);

		// A zero total covers an empty GUI, stacks with no worth entry, and prices of zero.
		if (sum == 0)
		    gui.updateTitle(plugin.getIM("sell", "close"));
		else
		    gui.updateTitle(plugin.getIM("sell", "sellInfo", "[price]", format));
	    }
	}, 2L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void InventoryCloseEvent(CMIGUICloseEvent event) {
	Player p = event.getPlayer();

	CMIGui gui = event.getGui();
	if (!gui.getType().equals(GUIManager.CmiInventoryType.SellHand))
	    return;
	Inventory inv = gui.getInv();

	List<ItemStack> items = new ArrayList<ItemStack>();
	for (ItemStack i : inv.getContents()) {
	    if (i != null)
		items.add(i);
	}

	Double sum = 0D;
	int count = 0;

	List<ItemStack> toUnStack = new ArrayList<ItemStack>();
	HashMap<WorthItem, Integer> toLog = new HashMap<WorthItem, Integer>();

	for (ItemStack one : items) {
	    if (one == null)
		continue;

	    WorthItem worth = plugin.getWorthManager().getWorth(one);

	    if (worth == null) {
		giveBack(p, one);
		continue;
	    }

	    // Price times amount, as in the click handler, so the paid sum matches the last title
	    // shown.
	    sum += worth.getSellPrice() * one.getAmount();

	    count += one.getAmount();

	    toUnStack.add(one);

	    // Amounts are summed per WorthItem key, so stacks of 64 and 10 under the same entry log
	    // 74.
	    Integer c = toLog.get(worth);
	    if (c == null)
		c = 0;
	    toLog.put(worth, c + one.getAmount());

	}

	// Nothing is paid, so the priced stacks are handed back too; the unpriced ones were returned
	// in the loop.
	if (sum == 0D) {
	    for (ItemStack one : toUnStack)
		giveBack(p, one);
	    return;
	}

	plugin.sendMessage(p, LC.info_Spliter);

	CMIUser user = plugin.getPlayerManager().getUser(p);
	user.deposit(sum);

	plugin.info("sell", p, "total", "[total]", plugin.getEconomyManager().format(sum), "[amount]", count, "[balance]", user.getFormatedBalance());

	if (plugin.getConfigManager().isSellLog())
	    plugin.getWorthManager().sellLog(p, toLog);
    }

    private void giveBack(Player p, ItemStack item) {
	// addItem returns the parts that did not fit, and each of those is dropped at the player's
	// location.
	for (ItemStack left : p.getInventory().addItem(item).values())
	    p.getWorld().dropItem(p.getLocation(), left);
    }
}
