package com.Quarilor.CMI.Containers;

import com.Quarilor.CMI.events.CMIAfkEnterEvent;

/**
 * When and how a user went afk.
 */
public class AfkInfo {

    private final long afkFrom;
    private final CMIAfkEnterEvent.AfkType type;

    public AfkInfo(long afkFrom, CMIAfkEnterEvent.AfkType type) {
	this.afkFrom = afkFrom;
	this.type = type;
    }

    /**
     * When the afk mode started, in milliseconds.
     */
    public long getAfkFrom() {
	return afkFrom;
    }

    public CMIAfkEnterEvent.AfkType getType() {
	return type;
    }
}
