// Stand-in for the game server API (org.bukkit.boss): a boss bar kept in memory (what the server's createBossBar gives).
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;

public class SimpleBossBar implements BossBar {
    private String title;
    private BarColor color;
    private BarStyle style;
    private final Set<BarFlag> flags = EnumSet.noneOf(BarFlag.class);
    private double progress = 1.0;
    private boolean visible = true;
    private final List<Player> players = new ArrayList<>();

    public SimpleBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        this.title = title;
        this.color = color;
        this.style = style;
        Collections.addAll(this.flags, flags);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public BarColor getColor() {
        return color;
    }

    @Override
    public void setColor(BarColor color) {
        this.color = color;
    }

    @Override
    public BarStyle getStyle() {
        return style;
    }

    @Override
    public void setStyle(BarStyle style) {
        this.style = style;
    }

    @Override
    public void removeFlag(BarFlag flag) {
        flags.remove(flag);
    }

    @Override
    public void addFlag(BarFlag flag) {
        flags.add(flag);
    }

    @Override
    public boolean hasFlag(BarFlag flag) {
        return flags.contains(flag);
    }

    @Override
    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0)
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    @Override
    public double getProgress() {
        return progress;
    }

    /**
     * Only records the player in the list; the server's bar also sends the bar to that player's
     * client, and its removePlayer and removeAll likewise update clients.
     */
    @Override
    public synchronized void addPlayer(Player player) {
        if (!players.contains(player))
            players.add(player);
    }

    @Override
    public synchronized void removePlayer(Player player) {
        players.remove(player);
    }

    @Override
    public synchronized void removeAll() {
        players.clear();
    }

    @Override
    public synchronized List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    @Override
    public void setVisible(boolean visible) {
        // Only stores the flag; the server's bar also shows or hides itself for its players.
        this.visible = visible;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }
}
