// Stand-in for the game server API (org.bukkit): the command map, labels to commands.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.command.defaults.BukkitCommand;

public class SimpleCommandMap implements CommandMap {
    private static final Pattern PATTERN_ON_SPACE = Pattern.compile(" ", Pattern.LITERAL);
    /** Every label, "prefix:label" too; a HashMap, as plug-ins reach it by reflection. */
    protected final Map<String, Command> knownCommands = new HashMap<>();
    private final Server server;

    public SimpleCommandMap(Server server) {
        // Starts empty; Bukkit's constructor also registers its built-in commands, such as
        // version, reload and plugins, under the bukkit prefix.
        this.server = server;
    }

    @Override
    public void registerAll(String fallbackPrefix, List<Command> commands) {
        if (commands != null)
            for (Command c : commands)
                register(fallbackPrefix, c);
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    @Override
    public synchronized boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ENGLISH).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ENGLISH).trim();
        boolean registered = register(label, command, false, fallbackPrefix);
        Iterator<String> iterator = command.getAliases().iterator();
        while (iterator.hasNext()) {
            if (!register(iterator.next(), command, true, fallbackPrefix))
                iterator.remove();
        }
        if (!registered)
            command.setLabel(fallbackPrefix + ":" + label);
        command.register(this);
        return registered;
    }

    private boolean register(String label, Command command, boolean isAlias, String fallbackPrefix) {
        label = label.toLowerCase(Locale.ENGLISH).trim();
        knownCommands.put(fallbackPrefix + ":" + label, command);
        if ((command instanceof BukkitCommand || isAlias) && knownCommands.containsKey(label))
            return false;
        Command conflict = knownCommands.get(label);
        if (conflict != null && conflict.getLabel().equals(label))
            return false;
        if (!isAlias)
            command.setLabel(label);
        knownCommands.put(label, command);
        return true;
    }

    /** Runs the command line (no leading slash); false when no command has that label. */
    @Override
    public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        // The -1 limit keeps trailing empty arguments, so "say hi " passes {"hi", ""}; Bukkit's
        // dispatch splits without a limit and passes {"hi"}.
        String[] args = PATTERN_ON_SPACE.split(commandLine, -1);
        if (args.length == 0)
            return false;
        String sentCommandLabel = args[0].toLowerCase(Locale.ENGLISH);
        Command target = getCommand(sentCommandLabel);
        if (target == null)
            return false;
        try {
            target.execute(sender, sentCommandLabel, Arrays.copyOfRange(args, 1, args.length));
        } catch (CommandException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, ex);
        }
        return true;
    }

    @Override
    public synchronized void clearCommands() {
        for (Command c : knownCommands.values())
            c.unregister(this);
        // Leaves the map empty; Bukkit's clearCommands registers its built-in commands again
        // afterwards.
        knownCommands.clear();
    }

    @Override
    public synchronized Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        int spaceIndex = cmdLine.indexOf(' ');
        if (spaceIndex == -1) {
            List<String> completions = new ArrayList<>();
            String prefix = sender instanceof org.bukkit.entity.Player ? "/" : "";
            String typed = cmdLine.toLowerCase(Locale.ENGLISH);
            synchronized (this) {
                for (Map.Entry<String, Command> e : knownCommands.entrySet()) {
                    if (e.getKey().startsWith(typed) && e.getValue().testPermissionSilent(sender))
                        completions.add(prefix + e.getKey());
                }
            }
            Collections.sort(completions, String.CASE_INSENSITIVE_ORDER);
            return completions;
        }
        String commandName = cmdLine.substring(0, spaceIndex);
        Command target = getCommand(commandName);
        if (target == null || !target.testPermissionSilent(sender))
            return null;
        String[] args = PATTERN_ON_SPACE.split(cmdLine.substring(spaceIndex + 1), -1);
        try {
            return target.tabComplete(sender, commandName, args);
        } catch (CommandException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing tab-completer for '" + cmdLine + "' in " + target, ex);
        }
    }

    @Override
    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }

    /** The distinct commands, each once. */
    public synchronized List<Command> getCommands() {
        return new ArrayList<>(new HashSet<>(knownCommands.values()));
    }

    public Server getServer() {
        return server;
    }
}
