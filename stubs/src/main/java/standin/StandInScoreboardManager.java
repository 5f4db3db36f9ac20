// Stand-in game server: scoreboards and their teams, in memory.
package standin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public class StandInScoreboardManager implements ScoreboardManager {
    private final StandInScoreboard main = new StandInScoreboard();

    public Scoreboard getMainScoreboard() {
        return main;
    }

    public Scoreboard getNewScoreboard() {
        return new StandInScoreboard();
    }

    /** Forgets the player's own scoreboard: the player is shown the main one again. */
    public void removePlayer(org.bukkit.entity.Player player) {
        if (player instanceof StandInPlayer)
            ((StandInPlayer) player).setScoreboard(main);
    }

    /** A scoreboard: its teams by name. */
    public static class StandInScoreboard implements Scoreboard {
        private final Map<String, StandInTeam> teams = new LinkedHashMap<>();

        public synchronized Team getTeam(String name) {
            return teams.get(name);
        }

        public synchronized Team registerNewTeam(String name) {
            if (teams.containsKey(name))
                throw new IllegalArgumentException("Team name '" + name + "' is already in use");
            StandInTeam team = new StandInTeam(this, name);
            teams.put(name, team);
            return team;
        }

        public synchronized Set<Team> getTeams() {
            return Collections.unmodifiableSet(new LinkedHashSet<>(teams.values()));
        }

        public synchronized Team getEntryTeam(String entry) {
            for (StandInTeam t : teams.values())
                if (t.hasEntry(entry))
                    return t;
            return null;
        }

        synchronized void remove(StandInTeam team) {
            teams.remove(team.getName());
        }
    }

    /** A team: prefix, suffix and entries (player names). */
    public static class StandInTeam implements Team {
        private final StandInScoreboard board;
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private String prefix = "";
        private String suffix = "";
        private boolean registered = true;

        StandInTeam(StandInScoreboard board, String name) {
            this.board = board;
            this.name = name;
        }

        private void check() {
            if (!registered)
                throw new IllegalStateException("Unregistered scoreboard component");
        }

        public String getName() {
            check();
            return name;
        }

        public String getPrefix() {
            check();
            return prefix;
        }

        public void setPrefix(String prefix) {
            check();
            // A null prefix is stored here as an empty one, where CraftBukkit rejects null with an
            // IllegalArgumentException; setSuffix below does the same with a null suffix.
            this.prefix = prefix == null ? "" : prefix;
        }

        public String getSuffix() {
            check();
            return suffix;
        }

        public void setSuffix(String suffix) {
            check();
            this.suffix = suffix == null ? "" : suffix;
        }

        public synchronized Set<String> getEntries() {
            check();
            return Collections.unmodifiableSet(new LinkedHashSet<>(entries));
        }

        /** An entry is on one team of a scoreboard at a time. */
        public void addEntry(String entry) {
            check();
            Team old = board.getEntryTeam(entry);
            if (old != null && old != this)
                old.removeEntry(entry);
            synchronized (this) {
                entries.add(entry);
            }
        }

        public synchronized boolean removeEntry(String entry) {
            check();
            return entries.remove(entry);
        }

        public synchronized boolean hasEntry(String entry) {
            // An unregistered team answers false here, where CraftBukkit's hasEntry throws
            // IllegalStateException for an unregistered team.
            return registered && entries.contains(entry);
        }

        public void unregister() {
            check();
            board.remove(this);
            registered = false;
        }
    }
}
