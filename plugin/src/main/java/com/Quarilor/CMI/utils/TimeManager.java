package com.Quarilor.CMI.utils;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.TimeInfo;
import com.Quarilor.CMI.Locale.CMILC;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Converts world time (ticks; 0 is 06:00, 1000 ticks an hour) to clock time and back, sets it,
 * optionally in small steps, and keeps the worlds listed in config.yml Time.AutoTime.Worlds on the
 * server's real clock.
 */
public class TimeManager {

    private final CMI plugin;
    private List<String> worlds = null;
    private CMITask timer = null;

    public TimeManager(CMI plugin) {
        this.plugin = plugin;
    }

    /**
     * The names of the worlds that follow real time; the list can be changed in place.
     */
    public List<String> getWorlds() {
        if (worlds == null) {
            worlds = new ArrayList<>();
            File file = new File(plugin.getDataFolder(), "config.yml");
            if (file.isFile())
                worlds.addAll(YamlConfiguration.loadConfiguration(file).getStringList("Time.AutoTime.Worlds"));
        }
        return worlds;
    }

    private static long toSeconds(long ticks) {
        ticks = ((ticks % 24000) + 24000) % 24000;
        // 0 ticks is 06:00:00, one tick is 3.6 seconds
        return ((ticks * 36 / 10) + 6 * 3600) % 86400;
    }

    private static long toTicks(long seconds) {
        seconds = ((seconds % 86400) + 86400) % 86400;
        return ((seconds - 6 * 3600 + 86400) % 86400) * 10 / 36;
    }

    /**
     * A span of milliseconds as a short duration, e.g. 2h 5m.
     */
    public String to24hourShort(long millis) {
        return net.Quarilor.CMILib.Time.CMITimeManager.to24hourShort(millis);
    }

    /**
     * A span of milliseconds rounded to its two largest units, each followed by a space, e.g. "3d 4h "
     * for 3 days 4 hours 12 minutes, "5m 2s " for 5 minutes 2 seconds. With years, spans of a year
     * and more start with years.
     */
    public static String to24hourAproximateShort(long millis, boolean years) {
        long secs = Math.max(0L, millis) / 1000L;
        long[] values = { years ? secs / (365L * 86400L) : 0L, (years ? secs % (365L * 86400L) : secs) / 86400L, secs % 86400L / 3600L, secs % 3600L / 60L, secs % 60L };
        String[] units = { "y", "d", "h", "m", "s" };
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < values.length && shown < 2; i++) {
            if (values[i] <= 0) {
                if (shown > 0)
                    break;
                continue;
            }
            sb.append(values[i]).append(units[i]).append(' ');
            shown++;
        }
        return sb.length() == 0 ? "0s " : sb.toString();
    }

    /**
     * The clock time of the ticks as HH:mm:ss, e.g. 6000 gives 12:00:00.
     */
    public String to24hour(long ticks) {
        long s = toSeconds(ticks);
        return String.format("%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }

    /**
     * The clock time of the ticks as h:mm with the locale's am/pm mark, e.g. 7000 gives 1:00 pm.
     */
    public String to12hour(long ticks) {
        long s = toSeconds(ticks);
        long h = s / 3600;
        String mark = CMILC.getIM("time", h < 12 ? "am" : "pm");
        h = h % 12;
        if (h == 0)
            h = 12;
        return String.format("%d:%02d", h, (s % 3600) / 60) + mark;
    }

    /**
     * Reads a clock time such as 13:00:00, 13:30 or 13; fields that are not numbers count as 0.
     */
    public TimeInfo stringToTimeInfo(String time) {
        TimeInfo info = new TimeInfo();
        String[] split = time == null ? new String[0] : time.split(":");
        info.setHours(split.length > 0 ? parse(split[0]) : 0);
        info.setMinutes(split.length > 1 ? parse(split[1]) : 0);
        info.setSeconds(split.length > 2 ? parse(split[2]) : 0);
        return info;
    }

    private static int parse(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Sets the world to the given ticks (0 to 23999, else -1 is returned and nothing changes).
     * Smooth moves the clock forward over one second instead of jumping. Returns the ticks set.
     */
    public long setTime(World world, int ticks, boolean smooth) {
        if (world == null || ticks < 0 || ticks >= 24000)
            return -1;
        if (!smooth) {
            world.setTime(ticks);
            return ticks;
        }
        long from = world.getTime() % 24000;
        long distance = ((ticks - from) % 24000 + 24000) % 24000;
        int steps = 20;
        for (int i = 1; i <= steps; i++) {
            long value = i == steps ? ticks : (from + distance * i / steps) % 24000;
            CMIScheduler.runTaskLater(plugin, () -> world.setTime(value), i);
        }
        return ticks;
    }

    /**
     * Sets the clock time; fields may run over or under (minutes 75, seconds -20) and are carried.
     */
    public long setTime(World world, TimeInfo time, boolean smooth) {
        if (time == null)
            return -1;
        long seconds = time.getHours() * 3600L + time.getMinutes() * 60L + time.getSeconds();
        return setTime(world, (int) toTicks(seconds), smooth);
    }

    /**
     * Sets a time written as 13:00:00, 13:30, 13, 1pm, 12am or 7000ticks; -1 when it cannot be
     * read.
     */
    public long setTime(World world, String time, boolean smooth) {
        long ticks = stringToTicks(time);
        return ticks < 0 ? -1 : setTime(world, (int) ticks, smooth);
    }

    /**
     * The ticks of a time written as 13:00:00, 13:30, 13, 1pm, 12am or 7000ticks; -1 when it
     * cannot be read or lies outside one day.
     */
    public long stringToTicks(String time) {
        if (time == null)
            return -1;
        String text = time.toLowerCase().trim();
        long ticks;
        try {
            if (text.endsWith("ticks")) {
                ticks = Integer.parseInt(text.substring(0, text.length() - 5).trim());
            } else if (text.endsWith("am") || text.endsWith("pm")) {
                boolean pm = text.endsWith("pm");
                TimeInfo info = stringToTimeInfo(text.substring(0, text.length() - 2));
                if (info.getHours() < 1 || info.getHours() > 12)
                    return -1;
                ticks = toTicks((info.getHours() % 12 + (pm ? 12 : 0)) * 3600L + info.getMinutes() * 60L + info.getSeconds());
            } else {
                for (String one : text.split(":")) {
                    Integer.parseInt(one);
                }
                TimeInfo info = stringToTimeInfo(text);
                if (info.getHours() < 0 || info.getHours() > 24 || info.getMinutes() < 0 || info.getMinutes() > 59 || info.getSeconds() < 0 || info.getSeconds() > 59)
                    return -1;
                ticks = toTicks(info.getHours() * 3600L + info.getMinutes() * 60L + info.getSeconds());
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return ticks < 0 || ticks >= 24000 ? -1 : ticks;
    }

    /**
     * Sets the player's own time to the given ticks of the day (0 to 23999, else -1 is returned and
     * nothing changes). The time keeps running with the world's; smooth moves it forward over one
     * second instead of jumping. Returns the ticks set.
     */
    public long setPTime(Player player, int ticks, boolean smooth) {
        if (player == null || ticks < 0 || ticks >= 24000)
            return -1;
        long from = player.getPlayerTime() % 24000;
        long distance = ((ticks - from) % 24000 + 24000) % 24000;
        int steps = smooth ? 20 : 1;
        for (int i = 1; i <= steps; i++) {
            long value = i == steps ? ticks : (from + distance * i / steps) % 24000;
            if (!smooth)
                player.setPlayerTime(value - player.getWorld().getTime() % 24000, true);
            else
                CMIScheduler.runTaskLater(plugin, () -> player.setPlayerTime(value - player.getWorld().getTime() % 24000, true), i);
        }
        return ticks;
    }

    /**
     * Sets the player's own time written as setTime reads it; -1 when it cannot be read.
     */
    public long setPTime(Player player, String time, boolean smooth) {
        long ticks = stringToTicks(time);
        return ticks < 0 ? -1 : setPTime(player, (int) ticks, smooth);
    }

    /**
     * Starts (once) the task that every second puts the listed worlds on the server's real
     * clock. It ends itself when the list is empty.
     */
    public void runTimer() {
        if (timer != null || getWorlds().isEmpty())
            return;
        timer = CMIScheduler.scheduleSyncRepeatingTask(plugin, () -> {
            if (getWorlds().isEmpty()) {
                if (timer != null)
                    timer.cancel();
                timer = null;
                return;
            }
            TimeInfo now = stringToTimeInfo(new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime()));
            for (String one : new ArrayList<>(getWorlds())) {
                World world = Bukkit.getWorld(one);
                if (world != null)
                    setTime(world, now, false);
            }
        }, 20L, 20L);
    }
}
