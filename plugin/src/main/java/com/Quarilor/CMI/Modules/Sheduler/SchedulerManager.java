/*
 * Loads named schedules from the YAML file into a map keyed by lower-cased name and drives them
 * with one repeating task. load() clears the map and stops any earlier task first, so calling it
 * again replaces everything, and it writes an example file when none exists. Time strings are
 * parsed into SchedTime fields, with null standing for a wildcard. The task runs once a second and
 * performs each enabled schedule whose isDue reports true.
 */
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
    /**
     * LinkedHashMap keeps file order, so schedules that are due together run in the order they are
     * written.
     */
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
        // With the module off, the map stays empty and no task runs, so getSchedule then finds
        // nothing.
        if (!CMIModule.schedule.isEnabled())
            return;
        File file = new File(plugin.getDataFolder(), "Settings" + File.separator + "Schedules.yml");
        if (!file.isFile())
            writeExample(file);
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("Schedules");
        if (section != null) {
            // Entries that are not sections are skipped; a bad time string is reported and
            // dropped, while the rest of that schedule still loads.
            for (String name : section.getKeys(false)) {
                ConfigurationSection one = section.getConfigurationSection(name);
                if (one == null)
                    continue;
                Schedule schedule = new Schedule(name);
                schedule.setEnabled(one.getBoolean("Enabled", true));
                for (String time : one.getStringList("Time")) {
                    SchedTime parsed = parse(time);
                    if (parsed == null)
                        plugin.consoleMessage("&cWrong schedule time (" + time + ") in " + name);
                    else
                        schedule.getTimes().add(parsed);
                }
                // This also starts the first repeat countdown from the moment of loading.
                schedule.setRepeatSeconds(one.getInt("Repeat", 0));
                schedule.setMinPlayers(one.getInt("MinPlayers", 0));
                schedule.getCommands().addAll(one.getStringList("Commands"));
                // Names are lower-cased, so of two names that differ only in case, only the later
                // one is kept.
                schedules.put(name.toLowerCase(), schedule);
            }
        }
        plugin.consoleMessage("&3Loaded &6" + schedules.size() + " &3schedules");
        // No task is started when every schedule is switched off; they can still be fetched by
        // name with includeDisabled.
        if (schedules.values().stream().noneMatch(Schedule::isEnabled))
            return;
        // A delay and period of 20 ticks check the schedules about once a second, calling
        // perform() rather than safePerform().
        task = CMIScheduler.scheduleSyncRepeatingTask(plugin, () -> {
            for (Schedule one : schedules.values()) {
                if (one.isEnabled() && one.isDue())
                    one.perform();
            }
        }, 20L, 20L);
    }

    /**
     * The schedule of that name (any case), or null.
     *
     * @param includeDisabled whether a schedule switched off in the file counts
     */
    public Schedule getSchedule(String name, boolean includeDisabled) {
        if (name == null)
            return null;
        Schedule schedule = schedules.get(name.toLowerCase());
        // A disabled schedule is returned only when includeDisabled is true;
        // getSchedule("Example", false) on the written example gives null.
        return schedule == null || !includeDisabled && !schedule.isEnabled() ? null : schedule;
    }

    /**
     * Writes a switched-off example schedule: what a new server's file holds.
     */
    private void writeExample(File file) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("Schedules.Example.Enabled", false);
        config.set("Schedules.Example.Time", java.util.Arrays.asList("*:00:00"));
        config.set("Schedules.Example.Repeat", 0);
        config.set("Schedules.Example.MinPlayers", 1);
        config.set("Schedules.Example.Commands", java.util.Arrays.asList("cmi broadcast Another hour has passed"));
        try {
            // Creates the Settings folder first so the save has somewhere to go; a failed write is
            // only reported.
            file.getParentFile().mkdirs();
            config.save(file);
        } catch (java.io.IOException e) {
            plugin.consoleMessage("&cCould not write " + file.getPath());
        }
    }

    private static Integer field(String text) {
        // A star becomes null, the wildcard; anything else must be an integer, or parse() returns
        // null.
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
                // A star year leaves the year unset, while the month and day are set even when
                // they are null.
                if (field(date[0]) != null)
                    time.setYear(field(date[0]));
                time.setMonth(field(date[1]));
                time.setDay(field(date[2]));
            }
            String[] parts = clock.split(":");
            if (parts.length < 1 || parts.length > 3)
                return null;
            time.setHour(field(parts[0]));
            // Missing minute or second fields default to zero, not to a wildcard, so "*" alone
            // runs at the start of every hour.
            time.setMinute(parts.length > 1 ? field(parts[1]) : Integer.valueOf(0));
            time.setSecond(parts.length > 2 ? field(parts[2]) : Integer.valueOf(0));
            return time;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
