// Stand-in for the game server API (org.bukkit.scoreboard): gives the main and new scoreboards.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();

    Scoreboard getNewScoreboard();
}
