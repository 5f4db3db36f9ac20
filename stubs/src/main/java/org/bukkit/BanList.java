// Stand-in for the game server API (org.bukkit): a ban list (by player name or by address) (the running server implements it).
package org.bukkit;

import java.util.Date;
import java.util.Set;

/** T is the kind of target (a name or address as text here). */
public interface BanList<T> {
    /** The ban of the target, or null when it is not banned (expired bans count as not banned). */
    BanEntry<T> getBanEntry(String target);

    /** Adds or replaces a ban; a null expiry means for ever. */
    BanEntry<T> addBan(String target, String reason, Date expires, String source);

    Set<BanEntry<T>> getEntries();

    boolean isBanned(String target);

    void pardon(String target);

    @Deprecated
    Set<BanEntry> getBanEntries();

    enum Type {
        NAME,
        IP,
        PROFILE
    }
}
