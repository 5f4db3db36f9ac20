// Stand-in game server: a boss bar shown to a set of players; what they see is printed as "[NAME] [bossbar] TITLE (75%)".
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
        boolean changed = !java.util.Objects.equals(this.title, title);
        this.title = title;
        if (changed)
            printToAll("[bossbar] " + line());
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
        boolean changed = this.progress != progress;
        this.progress = progress;
        if (changed)
            printToAll("[bossbar] " + line());
    }

    public double getProgress() {
        return progress;
    }

    public synchronized void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            if (visible)
                print(player, "[bossbar] " + line());
        }
    }

    public synchronized void removePlayer(Player player) {
        if (players.remove(player) && visible)
            print(player, "[bossbar removed] " + title);
    }

    public synchronized void removeAll() {
        if (visible)
            printToAll("[bossbar removed] " + title);
        players.clear();
    }

    /**
     * Players who went offline stay in the list but are left out of the result.
     */
    public synchronized List<Player> getPlayers() {
        List<Player> result = new ArrayList<>();
        for (Player p : players)
            if (p.isOnline())
                result.add(p);
        return result;
    }

    /** Shows or hides the bar for its players; each change is printed. */
    public synchronized void setVisible(boolean visible) {
        if (this.visible == visible)
            return;
        this.visible = visible;
        printToAll(visible ? "[bossbar] " + line() : "[bossbar removed] " + title);
    }

    /** The bar as a player sees it: "TITLE (75%)". */
    private String line() {
        return (title == null ? "" : title) + " (" + Math.round(progress * 100) + "%)";
    }

    /** Prints the text for each online player who sees the bar. */
    private synchronized void printToAll(String text) {
        if (!visible && !text.startsWith("[bossbar removed]"))
            return;
        for (Player one : getPlayers())
            print(one, text);
    }

    private static void print(Player player, String text) {
        if (player.isOnline() && org.bukkit.Bukkit.getServer() instanceof StandInServer)
            ((StandInServer) org.bukkit.Bukkit.getServer()).getOutput().print(player.getName(), text);
    }

    public boolean isVisible() {
        return visible;
    }
}
