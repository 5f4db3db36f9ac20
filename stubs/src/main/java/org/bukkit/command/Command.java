// Stand-in for the game server API (org.bukkit): a command with its name, aliases, usage and permission.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private String name;
    private String nextLabel;
    private String label;
    private List<String> aliases;
    private List<String> activeAliases;
    private CommandMap commandMap;
    protected String description;
    protected String usageMessage;
    private String permission;
    private String permissionMessage;

    protected Command(String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.nextLabel = name;
        this.label = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        // Copies the list and takes null as empty; Bukkit keeps the caller's list and fails on
        // null.
        this.aliases = aliases == null ? new ArrayList<>() : new ArrayList<>(aliases);
        this.activeAliases = new ArrayList<>(this.aliases);
    }

    /** Runs the command; false shows the usage. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** By default: names of the online players the sender can see that start with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        // Checks no argument for null; Bukkit rejects a null sender, alias or args with
        // IllegalArgumentException.
        if (args.length == 0)
            return new ArrayList<>();
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        Player senderPlayer = sender instanceof Player ? (Player) sender : null;
        List<String> matched = new ArrayList<>();
        // Reads the players through the static Bukkit accessor, where Bukkit's Command asks
        // sender.getServer() for them.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if ((senderPlayer == null || senderPlayer.canSee(p)) && p.getName().toLowerCase(Locale.ROOT).startsWith(last))
                matched.add(p.getName());
        }
        matched.sort(String.CASE_INSENSITIVE_ORDER);
        return matched;
    }

    public String getName() {
        return name;
    }

    public boolean setName(String name) {
        if (isRegistered())
            return false;
        this.name = name == null ? "" : name;
        return true;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /** True when the sender may run this command; else tells the sender so. */
    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target))
            return true;
        if (permissionMessage == null)
            target.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
        else if (!permissionMessage.isEmpty()) {
            for (String line : permissionMessage.replace("<permission>", permission).split("\n"))
                target.sendMessage(line);
        }
        return false;
    }

    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty())
            return true;
        for (String p : permission.split(";")) {
            if (target.hasPermission(p))
                return true;
        }
        return false;
    }

    public String getLabel() {
        return label;
    }

    public boolean setLabel(String name) {
        if (name == null)
            name = "";
        this.nextLabel = name;
        if (!isRegistered()) {
            this.label = name;
            return true;
        }
        return false;
    }

    public boolean register(CommandMap commandMap) {
        if (allowChangesFrom(commandMap)) {
            this.commandMap = commandMap;
            return true;
        }
        return false;
    }

    public boolean unregister(CommandMap commandMap) {
        if (allowChangesFrom(commandMap)) {
            this.commandMap = null;
            this.activeAliases = new ArrayList<>(this.aliases);
            this.label = this.nextLabel;
            return true;
        }
        return false;
    }

    private boolean allowChangesFrom(CommandMap commandMap) {
        return this.commandMap == null || this.commandMap == commandMap;
    }

    public boolean isRegistered() {
        return commandMap != null;
    }

    public List<String> getAliases() {
        return activeAliases;
    }

    public String getPermissionMessage() {
        return permissionMessage;
    }

    public String getDescription() {
        return description;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = aliases == null ? new ArrayList<>() : new ArrayList<>(aliases);
        if (!isRegistered())
            this.activeAliases = new ArrayList<>(this.aliases);
        return this;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public Command setPermissionMessage(String permissionMessage) {
        this.permissionMessage = permissionMessage;
        return this;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    @Override
    public String toString() {
        return getClass().getName() + '(' + name + ')';
    }
}
