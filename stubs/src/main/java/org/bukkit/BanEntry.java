// Stand-in for the game server API (org.bukkit): one ban in a ban list.
package org.bukkit;

import java.util.Date;

public interface BanEntry {
    /** The banned name or address as text. */
    String getTarget();

    Date getCreated();

    void setCreated(Date created);

    String getSource();

    void setSource(String source);

    /** The end of the ban; null when it never ends. */
    Date getExpiration();

    void setExpiration(Date expiration);

    String getReason();

    void setReason(String reason);

    /** Writes changes back to the list. */
    void save();

    void remove();
}
