package com.Quarilor.CMI.Modules.SpecializedCommands;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;

import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Runs lists of commands as written in settings (aliases, rewards, schedules, name change
 * actions). A line may start with a word that says how to run it:
 * <ul>
 * <li>asConsole! cmd: by the console</li>
 * <li>asPlayer! cmd: by the player the list is for</li>
 * <li>asOp! cmd: by that player with operator rights for this one command</li>
 * <li>delay! seconds: the lines after it run that much later</li>
 * <li>msg! text: the text is sent to the player (or the sender)</li>
 * <li>broadcast! text: the text is sent to everyone</li>
 * </ul>
 * A line without such a word runs by the list's default runner.
 */
public class SpecializedCommandManager {

    private enum Special {
        asConsole, asPlayer, asOp, delay, msg, broadcast;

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

            if (special == null)
                special = asPlayerByDefault && player != null ? Special.asPlayer : Special.asConsole;

            switch (special) {
            case asPlayer:
                if (player != null && player.isOnline())
                    plugin.performCommand(player, rest);
                break;
            case asOp:
                if (player != null && player.isOnline()) {
                    boolean wasOp = player.isOp();
                    try {
                        if (!wasOp)
                            player.setOp(true);
                        plugin.performCommand(player, rest);
                    } finally {
                        if (!wasOp)
                            player.setOp(false);
                    }
                }
                break;
            case msg:
                if (sender != null)
                    CMILC.sendMessage(sender, rest);
                break;
            case broadcast:
                CMILC.broadcastMessage(rest);
                break;
            default:
                plugin.performCommand(Bukkit.getConsoleSender(), rest);
                break;
            }
        }
    }
}
