/*
 * Reports or sets the weather of one world, all worlds, or the sender's own world. The work runs
 * inside a task passed to CMIScheduler.runTask, so perform returns true before the arguments are
 * parsed, and every message comes from that task. If no weather word is given, each chosen world's
 * current state is reported. Otherwise storm and thunder flags and durations are set on each
 * world. Durations are parsed as seconds, capped by a permission maximum, and converted to ticks
 * before they are applied.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionInfo;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Time.timeModifier;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class weather implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
        cfg.get("setTo", "{gcp}Set {gcs}[world] {gcp}weather to {gcs}[weather] {gcp}for next {gcs}[time]");
        cfg.get("currentState", "{gcs}[world] {gcp}-> {gcs}[weather] {gcp}for next {gcs}[time]");
        cfg.get("sunny", "sunny");
        cfg.get("rainy", "rainy");
        cfg.get("thundering", "thundering");
    }

    /**
     * The action name becomes the permission suffix checked later. INFO means no action word was
     * given. The last action word wins, so "sun lock" checks LOCK while still setting clear
     * weather.
     */
    private enum Action {
        SUN,
        RAIN,
        STORM,
        LOCK,
        INFO;
    }

    @Override
    @CAnnotation(priority = 235, info = "Controls server weather", args = "(sun/rain/storm) (lock/duration) (worldName/all)", regVar = {
        0, 1, 2, 3}, tab = {"sun%%rain%%storm", "10m%%3600%%lock", "worlds%%all"}, alias = true, customAlias = {"!+sun:sun", "!+rain:rain",
            "!+storm:storm"}, consoleVar = {1, 2, 3}, others = false, explanation = {"Extra time formats can have: s/m/h/d/w/M/Y", "Example:",
                "/sun", "/rain", "/storm", "/sun lock", "/sun 120", "/sun Lt_Craft", "/sun 1h", "/sun 10m"})
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        CMIScheduler.runTask(plugin, () -> {

            List<World> worlds = new ArrayList<>();
            WeatherType wt = null;
            Action action = Action.INFO;
            boolean thunder = false;

            // The duration here is in seconds. The default 3600 becomes 72000 ticks after the
            // conversion below.
            Long duration = 3600L;

            for (String one : args) {
                if (one.equalsIgnoreCase("all")) {
                    worlds.addAll(Bukkit.getWorlds());
                    continue;
                }
                // Only the first world name is taken. Once a world has been chosen, later tokens
                // go on to the weather words and the time parser.
                if (worlds.isEmpty()) {
                    World world = plugin.getUtilManager().getWorld(one);
                    if (world != null) {
                        worlds.add(world);
                        continue;
                    }
                }
                if (one.equalsIgnoreCase("sun") || one.equalsIgnoreCase("clear") || one.equalsIgnoreCase("sunny")) {
                    wt = WeatherType.CLEAR;
                    action = Action.SUN;
                    continue;
                }
                if (one.equalsIgnoreCase("rain") || one.equalsIgnoreCase("rainy")) {
                    wt = WeatherType.DOWNFALL;
                    action = Action.RAIN;
                    continue;
                }
                if (one.equalsIgnoreCase("storm") || one.equalsIgnoreCase("thunder")) {
                    wt = WeatherType.DOWNFALL;
                    action = Action.STORM;
                    thunder = true;
                    continue;
                }
                if (one.equalsIgnoreCase("lock")) {
                    // Integer.MAX_VALUE marks lock, and the tick conversion skips it so that it
                    // still fits in an int.
                    duration = (long) Integer.MAX_VALUE;
                    action = Action.LOCK;
                    continue;
                }
                // Tokens that match nothing and do not parse as a time are ignored.
                try {
                    Long time = timeModifier.getTimeRangeFromString(one);
                    if (time != null) {
                        duration = time;
                        continue;
                    }
                } catch (Exception ex) {
                }
            }

            if (worlds.isEmpty() && sender instanceof Player) {
                worlds.add(((Player) sender).getWorld());
            }

            if (worlds.isEmpty() && !(sender instanceof Player)) {
                LC.info_NoWorld.sendMessage(sender);
                return;
            }

            if (sender instanceof Player) {

                // Storm and rain both use the "rain" node. A maximum value on that node caps the
                // duration in seconds. With a max of 600, "/sun 1h" is cut from 3600 to 600. A
                // capped lock no longer equals MAX_VALUE, so it is converted to ticks like any
                // other duration.
                PermissionInfo perm = plugin.getPermissionsManager().getPermissionInfo((Player) sender,
                                                                                       PermissionsManager.CMIPerm.command_weather_$1_$2.getPermission(wt != null && wt != WeatherType.CLEAR ? "rain" : "sun",
                                                                                                                                   ""));
                if (perm != null && perm.getMaxValue() != null && duration > perm.getMaxValue()) {
                    duration = perm.getMaxValue().longValue();
                }

            }

            // Reporting needs no permission. Any change needs the permission named after the
            // action, such as SUN.
            if (!action.equals(Action.INFO) && !PermissionsManager.CMIPerm.command_weather_$1.hasPermission(sender, true, action.toString())) {
                return;
            }

            // Because && binds tighter than ||, this reports when a player gave no arguments, when
            // console gave only one argument and a world was found, or whenever no weather word
            // was given. "/weather 10m" only reports.
            if (args.length == 0 && sender instanceof Player || args.length == 1 && !worlds.isEmpty() && !(sender instanceof Player) || wt == null) {
                Long d;
                String weather;
                for (World one : worlds) {
                    // World durations are in ticks. Dividing by 20 gives seconds, and multiplying
                    // by 1000 gives the milliseconds the formatter takes. A thundering world shows
                    // its thunder duration instead.
                    d = (long) one.getWeatherDuration();
                    weather = one.hasStorm() ? CMILC.getIM(this, "rainy") : CMILC.getIM(this, "sunny");
                    if (one.isThundering()) {
                        d = (long) one.getThunderDuration();
                        weather = CMILC.getIM(this, "thundering");
                    }

                    d = d / 20;

                    CMILC.info(this, sender, "currentState", "[world]", one.getName(), "[weather]", weather, "[time]", CMITimeManager.to24hourShort(d * 1000L));
                }
                return;
            }

            if (worlds.isEmpty()) {
                LC.info_NoWorld.sendMessage(sender);
                return;
            }

            // This converts seconds to ticks, so "10m" (600 seconds) becomes 12000 ticks.
            if (duration != Integer.MAX_VALUE)
                duration = duration * 20L;

            // A negative value, such as one from an overflowed product, is replaced with 3600,
            // which at this point counts as ticks.
            if (duration < 0) {
                duration = 3600L;
            }
            String weather;
            for (World one : worlds) {
                // Storm is set from the weather type first. Thunder then forces storm on, and any
                // other weather clears thunder.
                one.setStorm(wt == WeatherType.DOWNFALL);
                one.setWeatherDuration(duration.intValue());
                if (thunder) {
                    one.setStorm(true);
                    one.setThundering(true);
                    // A zero duration leaves the world's thunder duration unchanged.
                    if (duration != 0)
                        one.setThunderDuration(duration.intValue());
                } else {
                    one.setThundering(false);
                    one.setThunderDuration(0);
                }
                // Shown time is kept apart so the next world still gets the full duration
                Long shownDuration = duration;
                // The state is read back from the world after setting it, so the message reflects
                // what the world now reports.
                weather = one.hasStorm() ? CMILC.getIM(this, "rainy") : CMILC.getIM(this, "sunny");
                if (one.isThundering()) {
                    shownDuration = (long) one.getThunderDuration();
                    weather = CMILC.getIM(this, "thundering");
                }

                shownDuration = shownDuration / 20;

                Snd snd = new Snd().setSender(sender).setTarget(sender);
                CMILC.info(this, sender, "setTo", "[world]", one.getName(), "[weather]", weather, "[time]", CMITimeManager.to24hourShort(shownDuration * 1000L), snd);
            }
        });
        return true;
    }
}
