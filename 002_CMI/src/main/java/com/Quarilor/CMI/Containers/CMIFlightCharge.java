package com.Quarilor.CMI.Containers;

/**
 * A user's flight charge: whether flying uses it, and how much charge is left.
 */
public class CMIFlightCharge {

    private final CMIUser user;
    private boolean enabled = false;
    private double charge = 0D;

    public CMIFlightCharge(CMIUser user) {
	this.user = user;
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
}
