package com.Quarilor.CMI.Modules.PlayTimeRewards;

/**
 * A reward given once, when a player has played long enough.
 */
public class PTROneTime extends PTRReward {

    private long payFor = 0L;

    public PTROneTime(String name) {
	super(name);
    }

    /** The play time (milliseconds) that earns the reward. */
    public long getPayFor() {
	return payFor;
    }

    void setPayFor(long payFor) {
	this.payFor = payFor;
    }
}
