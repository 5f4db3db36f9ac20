package com.Quarilor.CMI.commands.list;

import java.util.UUID;

/** Shared debug state: the player who gets hologram test output (hover and click traces), null for none. */
public class util {

    public static UUID hologramTestUuid = null;
}
