package com.Quarilor.CMI.Modules.Worth;

import com.Quarilor.CMI.CMI;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/**
 * What one item of a kind is worth: the price paid when a player sells it and the price of
 * buying it; null when not set.
 */
public class WorthItem {

    private final Material material;
    private Double sellPrice = null;
    private Double buyPrice = null;

    public WorthItem(ItemStack item) {
	this(item.getType());
    }

    public WorthItem(ItemStack item, double sellPrice) {
	this(item.getType());
	this.sellPrice = sellPrice;
    }

    WorthItem(Material material) {
	this.material = material;
    }

    public Material getMaterial() {
	return material;
    }

    /**
     * One item of this kind.
     */
    public ItemStack getItem() {
	return new ItemStack(material);
    }

    public Double getSellPrice() {
	return sellPrice;
    }

    public void setSellPrice(Double sellPrice) {
	this.sellPrice = sellPrice;
    }

    public Double getBuyPrice() {
	return buyPrice;
    }

    public void setBuyPrice(Double buyPrice) {
	this.buyPrice = buyPrice;
    }

    /**
     * What a player gets for one of this item.
     *
     * @param damage whether a damaged item is paid less (by the share of its durability lost)
     * @param enchants whether the item's enchantments add their worth
     */
    public double getPlayerSellPrice(ItemStack item, boolean damage, boolean enchants) {
	double price = sellPrice == null ? 0D : sellPrice;
	if (item == null)
	    return price;
	WorthManager manager = CMI.getInstance().getWorthManager();
	if (damage) {
	    double percent = manager.damagePercentage(item);
	    if (percent > 0D)
		price = price * (100D - percent) / 100D;
	}
	if (enchants)
	    price += manager.getEnchantWorth(item);
	return price;
    }

    /**
     * The worth the item's enchantments add (each level counts).
     */
    static double enchantWorth(Map<Enchantment, Integer> enchants, Map<String, Double> worth) {
	double total = 0D;
	for (Map.Entry<Enchantment, Integer> one : enchants.entrySet()) {
	    Double value = worth.get(one.getKey().getKey().getKey().toLowerCase());
	    if (value != null)
		total += value * one.getValue();
	}
	return total;
    }
}
