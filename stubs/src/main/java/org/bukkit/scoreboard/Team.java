// Stand-in for the game server API (org.bukkit.scoreboard): a team on a scoreboard.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Team {
    String getName();

    String getPrefix();

    void setPrefix(String prefix);

    String getSuffix();

    void setSuffix(String suffix);

    Set<String> getEntries();

    void addEntry(String entry);

    boolean removeEntry(String entry);

    boolean hasEntry(String entry);

    void unregister();
}
