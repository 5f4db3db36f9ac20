package com.Quarilor.CMI.Containers;

/**
 * A user's flight charge: whether flying uses it, and how much charge is left (null when none was
 * ever given).
 */
public class CMIFlightCharge {

    private final CMIUser user;
    private boolean enabled = false;
    private Double charge;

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
	this.charge = charge;
    }
}
