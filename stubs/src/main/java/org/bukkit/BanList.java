// Stand-in for the game server API (org.bukkit): a ban list (by player name or by address) (the running server implements it).
package org.bukkit;

import java.util.Date;
import java.util.Set;

/** Targets are names or addresses as text; callers use the list without a type argument. */
public interface BanList {
    /** The ban of the target, or null when it is not banned (expired bans count as not banned). */
    BanEntry getBanEntry(String target);

    /** Adds or replaces a ban; a null expiry means for ever. */
    BanEntry addBan(String target, String reason, Date expires, String source);

    boolean isBanned(String target);

    void pardon(String target);

    /** Every ban still in force. */
    Set<BanEntry> getBanEntries();

    enum Type {
        NAME,
        IP,
        PROFILE
    }
}
