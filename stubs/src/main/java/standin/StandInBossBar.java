// Stand-in game server: a boss bar shown to a set of players.
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class StandInBossBar implements BossBar {
    private String title;
    private BarColor color;
    private BarStyle style;
    private final Set<BarFlag> flags = EnumSet.noneOf(BarFlag.class);
    private double progress = 1.0;
    private final List<Player> players = new ArrayList<>();
    private boolean visible = true;

    public StandInBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        this.title = title;
        this.color = color;
        this.style = style;
        if (flags != null)
            for (BarFlag f : flags)
                this.flags.add(f);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BarColor getColor() {
        return color;
    }

    public void setColor(BarColor color) {
        this.color = color;
    }

    public BarStyle getStyle() {
        return style;
    }

    public void setStyle(BarStyle style) {
        this.style = style;
    }

    public synchronized void removeFlag(BarFlag flag) {
        flags.remove(flag);
    }

    public synchronized void addFlag(BarFlag flag) {
        flags.add(flag);
    }

    public synchronized boolean hasFlag(BarFlag flag) {
        return flags.contains(flag);
    }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0)
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    public double getProgress() {
        return progress;
    }

    public synchronized void addPlayer(Player player) {
        if (!players.contains(player))
            players.add(player);
    }

    public synchronized void removePlayer(Player player) {
        players.remove(player);
    }

    public synchronized void removeAll() {
        players.clear();
    }

    public synchronized List<Player> getPlayers() {
        List<Player> result = new ArrayList<>();
        for (Player p : players)
            if (p.isOnline())
                result.add(p);
        return result;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
