package com.Quarilor.CMI.utils;

import java.util.UUID;

/**
 * Online (account) UUIDs of player names, wanted on offline-mode servers. Those live only at the
 * game's account service, an outside address this plug-in does not contact, so the look-up always
 * fails quietly with null, and callers fall back to what they cached before.
 */
public class UUIDFetcher {

    public static UUID getUUID(String name) {
        return null;
    }
}
