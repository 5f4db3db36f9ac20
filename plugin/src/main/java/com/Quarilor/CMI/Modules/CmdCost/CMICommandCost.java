package com.Quarilor.CMI.Modules.CmdCost;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cost of one command (a command text and everything starting with it), with the players who
 * have been asked to confirm it and may now use it.
 */
public class CMICommandCost {

    /** How long a confirmation stays valid, in milliseconds. */
    private static final long confirmationTime = 60 * 1000L;

    private final String command;
    private final double cost;
    private final boolean requireConfirmation;
    private final boolean informOnCharge;
    private final Map<UUID, Long> confirmations = new HashMap<UUID, Long>();

    public CMICommandCost(String command, double cost, boolean requireConfirmation, boolean informOnCharge) {
	this.command = command;
	this.cost = cost;
	this.requireConfirmation = requireConfirmation;
	this.informOnCharge = informOnCharge;
    }

    public String getCommand() {
	return command;
    }

    public double getCost() {
	return cost;
    }

    public boolean isRequireConfirmation() {
	return requireConfirmation;
    }

    public boolean isInformOnCharge() {
	return informOnCharge;
    }

    /**
     * Marks the player as asked: the next use within a minute counts as confirmed.
     */
    public void addConfirmation(UUID uuid) {
	confirmations.put(uuid, System.currentTimeMillis());
    }

    public boolean isConfirmed(UUID uuid) {
	Long time = confirmations.get(uuid);
	if (time == null)
	    return false;
	if (time + confirmationTime < System.currentTimeMillis()) {
	    confirmations.remove(uuid);
	    return false;
	}
	return true;
    }

    public void removeConfirmation(UUID uuid) {
	confirmations.remove(uuid);
    }
}
