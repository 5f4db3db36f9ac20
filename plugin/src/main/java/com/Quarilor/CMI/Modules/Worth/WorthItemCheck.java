package com.Quarilor.CMI.Modules.Worth;

import com.Quarilor.CMI.CMI;

import org.bukkit.inventory.ItemStack;

/**
 * One item as the worth command prices it: the item itself with its price entry. Two checks are
 * equal when their items are alike (kind, name, enchantments ...), whatever their amounts.
 */
public class WorthItemCheck {

    private final ItemStack item;
    private WorthItem worth;

    public WorthItemCheck(ItemStack item) {
	this.item = item.clone();
	this.item.setAmount(1);
    }

    public ItemStack getItem() {
	return item;
    }

    public void setWorth(WorthItem worth) {
	this.worth = worth;
    }

    /**
     * The price of one of this item, less for a damaged one when damage counts.
     */
    public double getSellPrice(boolean damage) {
	return getSellPrice(damage, false);
    }

    /**
     * The price of one of this item, less for a damaged one when damage counts, with what its
     * enchantments add when enchants count.
     */
    public double getSellPrice(boolean damage, boolean enchants) {
	return worth == null ? 0D : worth.getPlayerSellPrice(item, damage, enchants);
    }

    /**
     * What the item's enchantments add to one item's price.
     */
    public Double getEnchantSellPrice() {
	return CMI.getInstance().getWorthManager().getEnchantWorth(item);
    }

    @Override
    public boolean equals(Object o) {
	return o instanceof WorthItemCheck && ((WorthItemCheck) o).item.isSimilar(item);
    }

    @Override
    public int hashCode() {
	return item.getType().hashCode();
    }
}
