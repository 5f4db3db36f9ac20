package com.Quarilor.CMI.Modules.SpecializedCommands;

import com.Quarilor.CMI.CMI;

import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Runs lists of commands as written in settings (aliases, rewards, schedules, name change
 * actions), as the alias and interactive command editors describe them: "delay! 5" makes the
 * lines after it run 5 seconds later, "fromConsole! cmd" runs cmd from the console. Other lines
 * run by the list's default runner.
 */
public class SpecializedCommandManager {

    private enum Special {
        fromConsole, delay;

        private String prefix() {
            return name().toLowerCase() + "!";
        }

        private static Special get(String line) {
            String lower = line.trim().toLowerCase();
            for (Special one : values()) {
                if (lower.startsWith(one.prefix()))
                    return one;
            }
            return null;
        }
    }

    private final CMI plugin;

    public SpecializedCommandManager(CMI plugin) {
        this.plugin = plugin;
    }

    /**
     * Whether the line starts with one of the special words.
     */
    public boolean isSpecializedCommand(String line) {
        return line != null && Special.get(line) != null;
    }

    /**
     * Runs the lines; plain ones by the console.
     */
    public void processCmds(List<String> commands) {
        process(new ArrayList<>(commands), null, null, false);
    }

    /**
     * Runs the lines for the sender; plain ones by the console.
     */
    public void processCmds(List<String> commands, CommandSender sender) {
        process(new ArrayList<>(commands), sender, null, false);
    }

    /**
     * Runs lines triggered by the player's click on something (a hologram, ...); plain ones by the
     * console.
     *
     * @param source what the lines come from, for error messages
     */
    public void processCmds(String source, List<String> commands, Player player, com.Quarilor.CMI.Containers.CMIInteractType type) {
        process(new ArrayList<>(commands), player, source, false);
    }

    /**
     * Runs an alias's lines as the player; plain ones by the player.
     *
     * @param source what the lines come from, for error messages
     */
    public void processAliasCmdsAsPlayer(String source, List<String> commands, Player player) {
        process(new ArrayList<>(commands), player, source, true);
    }

    private void process(List<String> commands, CommandSender sender, String source, boolean asPlayerByDefault) {
        for (int i = 0; i < commands.size(); i++) {
            String line = commands.get(i);
            if (line == null || line.trim().isEmpty())
                continue;
            line = line.trim();
            Special special = Special.get(line);
            String rest = special == null ? line : line.substring(special.prefix().length()).trim();
            Player player = sender instanceof Player ? (Player) sender : null;

            if (special == Special.delay) {
                double seconds;
                try {
                    seconds = Double.parseDouble(rest);
                } catch (NumberFormatException e) {
                    plugin.consoleMessage("&cWrong delay (" + rest + ")" + (source == null ? "" : " in " + source));
                    continue;
                }
                List<String> remaining = new ArrayList<>(commands.subList(i + 1, commands.size()));
                CMIScheduler.runTaskLater(plugin, () -> process(remaining, sender, source, asPlayerByDefault), Math.max(1L, (long) (seconds * 20)));
                return;
            }

            if (special == null && asPlayerByDefault && player != null) {
                if (player.isOnline())
                    plugin.performCommand(player, rest);
            } else
                plugin.performCommand(Bukkit.getConsoleSender(), rest);
        }
    }
}
