package com.Quarilor.CMI.Containers;

/**
 * Rules of mail sent to every player at once.
 */
public class CMIMail {

    /** Players who have not logged in for 90 days get no mail sent to all. */
    private static final long MAIL_TO_ALL_EXPIRATION_MS = 90L * 24L * 60L * 60L * 1000L;

    /**
     * How long after their last login players still get mail sent to all, in milliseconds.
     */
    public static long getMailToAllExpirationMS() {
	return MAIL_TO_ALL_EXPIRATION_MS;
    }
}
