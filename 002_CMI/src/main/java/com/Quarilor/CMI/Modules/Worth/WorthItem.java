package com.Quarilor.CMI.Modules.Worth;

import org.bukkit.Material;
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

    WorthItem(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    public Double getSellPrice() {
        return sellPrice;
    }

    void setSellPrice(Double sellPrice) {
        this.sellPrice = sellPrice;
    }

    public Double getBuyPrice() {
        return buyPrice;
    }

    void setBuyPrice(Double buyPrice) {
        this.buyPrice = buyPrice;
    }
}
