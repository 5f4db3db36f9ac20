package com.Quarilor.CMI.Containers;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * An item one player offered to another, waiting until the receiver accepts it; nothing leaves
 * the donor until then.
 */
public class CMIItemDonations {

    private UUID donor;
    private UUID receiver;
    private ItemStack item;
    private long time;

    public UUID getDonor() {
	return donor;
    }

    public void setDonor(UUID donor) {
	this.donor = donor;
    }

    public UUID getReceiver() {
	return receiver;
    }

    public void setReceiver(UUID receiver) {
	this.receiver = receiver;
    }

    /** The item offered, with the amount offered. */
    public ItemStack getItem() {
	return item;
    }

    public void setItem(ItemStack item) {
	this.item = item;
    }

    /** Sets when the offer was made (milliseconds). */
    public void setTime(long time) {
	this.time = time;
    }
}
