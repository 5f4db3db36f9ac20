package com.Quarilor.CMI.events;

import com.Quarilor.CMI.Modules.Worth.WorthManager.worthType;

import java.util.HashMap;

import net.Quarilor.CMILib.Items.CMIMaterial;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player sold items, after they were taken and before the money is paid: listeners
 * may change the payment.
 */
public class CMIPlayerItemsSellEvent extends Event {

    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final worthType type;
    private final int amount;
    private double totalPayment;
    private final HashMap<CMIMaterial, Integer> amounts;
    private final HashMap<CMIMaterial, Double> prices;

    /**
     * @param amounts items sold of each kind
     * @param prices money made with each kind
     */
    public CMIPlayerItemsSellEvent(Player player, worthType type, int amount, double totalPayment, HashMap<CMIMaterial, Integer> amounts,
	HashMap<CMIMaterial, Double> prices) {
	this.player = player;
	this.type = type;
	this.amount = amount;
	this.totalPayment = totalPayment;
	this.amounts = amounts;
	this.prices = prices;
    }

    public Player getPlayer() {
	return player;
    }

    public worthType getType() {
	return type;
    }

    public int getAmount() {
	return amount;
    }

    public HashMap<CMIMaterial, Integer> getAmounts() {
	return amounts;
    }

    public HashMap<CMIMaterial, Double> getPrices() {
	return prices;
    }

    public double getTotalPayment() {
	return totalPayment;
    }

    public void setTotalPayment(double totalPayment) {
	this.totalPayment = totalPayment;
    }

    @Override
    public HandlerList getHandlers() {
	return handlers;
    }

    public static HandlerList getHandlerList() {
	return handlers;
    }
}
