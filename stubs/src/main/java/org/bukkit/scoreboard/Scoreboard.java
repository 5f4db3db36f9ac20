// Stand-in for the game server API (org.bukkit.scoreboard): a scoreboard with its teams.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Team getTeam(String name);

    Team registerNewTeam(String name);

    Set<Team> getTeams();

    Team getEntryTeam(String entry);
}
