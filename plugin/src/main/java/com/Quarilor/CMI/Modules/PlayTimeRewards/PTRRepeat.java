package com.Quarilor.CMI.Modules.PlayTimeRewards;

/**
 * A reward given again for every span of play time.
 */
public class PTRRepeat extends PTRReward {

    private long payEvery = 0L;
    private boolean stackRewards = false;

    public PTRRepeat(String name) {
	super(name);
    }

    /** The play time (milliseconds) between two rewards. */
    public Long getPayEvery() {
	return payEvery;
    }

    void setPayEvery(long payEvery) {
	this.payEvery = payEvery;
    }

    /** Whether spans not yet claimed add up (each claimed once), rather than one claim for all. */
    public boolean isStackRewards() {
	return stackRewards;
    }

    void setStackRewards(boolean stackRewards) {
	this.stackRewards = stackRewards;
    }
}
