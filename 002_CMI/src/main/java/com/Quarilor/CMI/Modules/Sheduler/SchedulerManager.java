package com.Quarilor.CMI.Modules.Sheduler;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.ModuleHandling.CMIModule;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Schedules from Settings/Schedules.yml, checked every second. A time is written
 * "[yyyy/MM/dd ]HH:mm:ss" where any field may be "*" for any value, e.g. "*:30:00" runs every
 * half past.
 */
public class SchedulerManager {

    private final CMI plugin;
    private final Map<String, Schedule> schedules = new LinkedHashMap<>();
    private CMITask task = null;

    public SchedulerManager(CMI plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads the schedules and starts checking them (when the schedule module is on).
     */
    public void load() {
        schedules.clear();
        if (task != null)
            task.cancel();
        task = null;
        if (!CMIModule.schedule.isEnabled())
            return;
        File file = new File(plugin.getDataFolder(), "Settings" + File.separator + "Schedules.yml");
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("Schedules");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                ConfigurationSection one = section.getConfigurationSection(name);
                if (one == null || !one.getBoolean("Enabled", true))
                    continue;
                Schedule schedule = new Schedule(name);
                for (String time : one.getStringList("Time")) {
                    SchedTime parsed = parse(time);
                    if (parsed == null)
                        plugin.consoleMessage("&cWrong schedule time (" + time + ") in " + name);
                    else
                        schedule.getTimes().add(parsed);
                }
                schedule.setRepeatSeconds(one.getInt("Repeat", 0));
                schedule.setMinPlayers(one.getInt("MinPlayers", 0));
                schedule.getCommands().addAll(one.getStringList("Commands"));
                schedules.put(name.toLowerCase(), schedule);
            }
        }
        plugin.consoleMessage("&3Loaded &6" + schedules.size() + " &3schedules");
        if (schedules.isEmpty())
            return;
        task = CMIScheduler.scheduleSyncRepeatingTask(plugin, () -> {
            for (Schedule one : schedules.values()) {
                if (one.isDue())
                    one.perform();
            }
        }, 20L, 20L);
    }

    private static Integer field(String text) {
        if (text.equals("*"))
            return null;
        return Integer.parseInt(text);
    }

    private static SchedTime parse(String text) {
        try {
            SchedTime time = new SchedTime();
            String clock = text.trim();
            if (clock.contains(" ")) {
                String[] date = clock.substring(0, clock.indexOf(' ')).split("/");
                clock = clock.substring(clock.indexOf(' ') + 1).trim();
                if (date.length != 3)
                    return null;
                if (field(date[0]) != null)
                    time.setYear(field(date[0]));
                time.setMonth(field(date[1]));
                time.setDay(field(date[2]));
            }
            String[] parts = clock.split(":");
            if (parts.length < 1 || parts.length > 3)
                return null;
            time.setHour(field(parts[0]));
            time.setMinute(parts.length > 1 ? field(parts[1]) : Integer.valueOf(0));
            time.setSecond(parts.length > 2 ? field(parts[2]) : Integer.valueOf(0));
            return time;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
