package com.Quarilor.CMI.Modules.Economy;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of worlds sharing one balance. A group without worlds covers every world no other group
 * names.
 */
public class CMIEconomyWorldGroup {

    private final String name;
    private final List<String> worlds = new ArrayList<String>();
    private double startingBalance = 0;
    private boolean fractions = true;
    private double minimalPay = 0;
    private double maximumAmount = Double.MAX_VALUE;
    private CMIEconomyTax tax = new CMIEconomyTax(CMIEconomyTaxType.None, 0, false);

    public CMIEconomyWorldGroup(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }

    public List<String> getWorlds() {
	return worlds;
    }

    public void setWorlds(List<String> worlds) {
	this.worlds.clear();
	for (String one : worlds)
	    this.worlds.add(one.toLowerCase());
    }

    public boolean containsWorld(String world) {
	return world != null && worlds.contains(world.toLowerCase());
    }

    public double getStartingBalance() {
	return startingBalance;
    }

    /** The balance a new account of this group starts with. */
    public Double getStartingAmount() {
	return startingBalance;
    }

    public void setStartingBalance(double startingBalance) {
	this.startingBalance = startingBalance;
    }

    /**
     * Whether amounts below 1 may be paid; when not, payments are rounded down.
     */
    public boolean isFractions() {
	return fractions;
    }

    public void setFractions(boolean fractions) {
	this.fractions = fractions;
    }

    public double getMinimalPay() {
	return minimalPay;
    }

    public void setMinimalPay(double minimalPay) {
	this.minimalPay = minimalPay;
    }

    /**
     * The most money one player may hold in this group.
     */
    public double getMaximumAmount() {
	return maximumAmount;
    }

    public void setMaximumAmount(double maximumAmount) {
	this.maximumAmount = maximumAmount;
    }

    public CMIEconomyTax getTax() {
	return tax;
    }

    public void setTax(CMIEconomyTax tax) {
	this.tax = tax;
    }
}
