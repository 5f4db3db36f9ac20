package com.Quarilor.CMI.Containers;

import com.Quarilor.CMI.CMI;

/**
 * A user's flight charge: whether flying uses it, how much charge is left (0 to the highest
 * level set in the flight charge settings), and whether it is bought again by itself with money
 * and/or experience when it runs low.
 */
public class CMIFlightCharge {

    private final CMIUser user;
    private boolean enabled = false;
    private double charge = 0D;
    private boolean autoRecharge = false;
    private boolean moneyAutoRecharge = false;
    private boolean expAutoRecharge = false;

    public CMIFlightCharge(CMIUser user) {
	this.user = user;
    }

    public CMIUser getUser() {
	return user;
    }

    public boolean isEnabled() {
	return enabled;
    }

    public void setEnabled(boolean enabled) {
	this.enabled = enabled;
    }

    public Double getCharge() {
	return charge;
    }

    public void setCharge(Double charge) {
	this.charge = charge == null ? 0D : charge;
    }

    /** Sets the charge, kept between 0 and the highest level (an int, so setCharge(null) stays the Double one). */
    public void setCharge(int charge) {
	this.charge = Math.max(0D, Math.min(getMax(), charge));
    }

    /** The charge, never below 0 nor above the highest level. */
    public Double getSafeCharge() {
	return Math.max(0D, Math.min(getMax(), charge));
    }

    /** The highest charge level a user can have. */
    public Double getMax() {
	return (double) CMI.getInstance().getFlightChargeManager().getMaxChargeLevel();
    }

    /** Adds to the charge, up to the highest level. */
    public void addCharge(Integer amount) {
	if (amount != null)
	    charge = Math.max(0D, Math.min(getMax(), getSafeCharge() + amount));
    }

    /** Takes from the charge, down to 0. */
    public void takeCharge(Integer amount) {
	if (amount != null)
	    takeCharge(amount.doubleValue());
    }

    public void takeCharge(double amount) {
	charge = Math.max(0D, getSafeCharge() - amount);
    }

    public boolean isAutoRecharge() {
	return autoRecharge;
    }

    public void setAutoRecharge(Boolean autoRecharge) {
	this.autoRecharge = autoRecharge != null && autoRecharge;
    }

    public boolean isMoneyAutoRecharge() {
	return moneyAutoRecharge;
    }

    public void setAutoMoneyRecharge(boolean moneyAutoRecharge) {
	this.moneyAutoRecharge = moneyAutoRecharge;
    }

    public boolean isExpAutoRecharge() {
	return expAutoRecharge;
    }

    public void setAutoExpRecharge(boolean expAutoRecharge) {
	this.expAutoRecharge = expAutoRecharge;
    }
}
