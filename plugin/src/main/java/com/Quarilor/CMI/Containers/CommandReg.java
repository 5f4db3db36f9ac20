/*
 * Registers named commands straight into the server's internal command map, which is read by
 * reflection, and runs them through their alias settings. register wraps the name in a
 * ReflectCommand under the "cmi" prefix. When that command runs, ReflectCommand.execute checks the
 * alias's state, exact flag and permissions, then expands the alias's command list with the typed
 * label and arguments. A single resolved plugin command goes to the command manager; otherwise the
 * list goes to the specialized command manager. Tab completion flows from
 * ReflectCommand.tabComplete back into the owning CommandReg, and the command map is cached in a
 * static field shared by every instance.
 */
package com.Quarilor.CMI.Containers;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CMICommand;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.commands.list.aliaseditor;
import com.Quarilor.CMI.commands.list.attachcommand;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.Quarilor.CMILib.Container.CMIArray;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.CommandBlock;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.command.defaults.BukkitCommand;
import org.bukkit.entity.Player;

public abstract class CommandReg implements CommandExecutor, TabExecutor {
    protected final String command;

    /**
     * Null until getCommandMap first succeeds; if reflection fails it stays null, so each later
     * call tries again.
     */
    protected static CommandMap cmap;

    private CommandAlias alias;

    public CommandReg(String command, CommandAlias alias) {
	this.alias = alias;
	// Lowercased once, so registration and the existence check in register use the same key.
	this.command = command.toLowerCase();
    }

    public boolean register() {
	return register(null);
    }

    /**
     * Removes the command's name from the map's knownCommands, but removes an alias only when its
     * mapped command's text contains this name, so an alias now held by another command is kept.
     */
    private static void unRegisterBukkitCommand(Command cmd) {
	try {
	    Object result = null;
	    // From 1.13 the field is declared on the superclass of the map's runtime class, so the
	    // lookup moves up one level.
	    Field f = Version.isCurrentEqualOrHigher(Version.v1_13_R1) ? getCommandMap().getClass().getSuperclass().getDeclaredField("knownCommands") :
		getCommandMap().getClass().getDeclaredField("knownCommands");
	    f.setAccessible(true);
	    result = f.get(getCommandMap());
	    f.setAccessible(false);

	    HashMap<String, Command> commands = (HashMap<String, Command>) result;
	    commands.remove(cmd.getName());
	    for (String alias : cmd.getAliases()) {
		if (commands.containsKey(alias) && commands.get(alias).toString().contains(cmd.getName()))
		    commands.remove(alias);
	    }

	} catch (Throwable t) {
	    // Any failure, including a bad cast of the field value, is printed and swallowed.
	    t.printStackTrace();
	}
    }

    public boolean register(String perm) {
	ReflectCommand command2 = new ReflectCommand(command, perm, alias);
	command2.setExecutor(this);
	// If the name is already taken and the alias is custom, the alias is flagged to override tab
	// completion.
	if (getCommandMap().getCommand(command) != null && alias != null) {
	    if (alias.getType().equals(CommandAliasType.custom)) {
		alias.setOverrideTab(true);
	    }
	}
	// Bukkit's register returns false when the plain label was taken and only the "cmi:" prefixed
	// form was added.
	return getCommandMap().register("cmi", command2);
    }

    /**
     * Reads the server implementation's private commandMap field once and caches it.
     */
    final static CommandMap getCommandMap() {
	if (cmap == null) {
	    try {
		final Field sm = Bukkit.getServer().getClass().getDeclaredField("commandMap");
		sm.setAccessible(true);
		cmap = (CommandMap) sm.get(Bukkit.getServer());

	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
	return cmap;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
	// Looks the label up directly. An unknown label returns true, so Bukkit prints no usage text.
	CMICommand command = CMI.getInstance().getCommandManager().getCommands().get(label);
	if (command != null) {
	    return command.getCmdClass().perform(CMI.getInstance(), sender, args);
	}
	return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
	// Returns an empty list rather than null, because null makes Bukkit offer player names.
	if (!this.alias.isTabComplete()) {
	    return new ArrayList<String>();
	}

	// Subbase aliases complete as their plugin command; other aliases complete under this
	// command's own name.
	if (this.alias.getType() == CommandAliasType.subbase) {
	    return CMI.getInstance().getTab().get(sender, this.alias.getCmiCommandName(), "cmi", args);
	} else {
	    return CMI.getInstance().getTab().get(sender, command, "cmi", args);
	}
    }

    private final class ReflectCommand extends BukkitCommand {
	private CommandReg exe = null;
	private CommandAlias alias;

	protected ReflectCommand(String command, String perm, CommandAlias alias) {
	    super(command);
	    this.alias = alias;
	    if (perm != null)
		this.setPermission(perm);
	}

	@Deprecated
	protected ReflectCommand(String command) {
	    super(command);
	}

	public void setExecutor(CommandReg exe) {
	    this.exe = exe;
	}

	@Override
	public boolean execute(CommandSender sender, String commandLabel, String[] args) {
	    if (!alias.getState()) {
		return false;
	    }

	    // Without an executor the call counts as handled but does nothing.
	    if (exe == null)
		return true;

	    if (alias.isExact())
		return false;

	    // Only players are checked; console and command block senders skip the permission test.
	    if (alias.isRequiresPerm()) {
		if (sender instanceof Player) {
		    Player player = (Player) sender;
		    CMI plugin = CMI.getInstance();
		    // Custom aliases need the customalias node for their one-word name; all other types
		    // need the command node for their plugin command.
		    if (alias.getType() == CommandAliasType.custom && !PermissionsManager.CMIPerm.customalias_$1.hasPermission(player, alias.getAliasAsOneWordNS()) ||
			alias.getType() != CommandAliasType.custom && !PermissionsManager.CMIPerm.command_$1.hasPermission(player, alias.getCmiCommandName())) {
			// The hover shows the missing node only when the config option or the permisiononerror
			// permission allows it.
			boolean cmdpath = plugin.getConfigManager().isPermisionOnError() || PermissionsManager.CMIPerm.permisiononerror.hasPermission(player);
			RawMessage rm = new RawMessage();
			rm.addText(LC.info_NoPermission.getLocale())
			    .addHover(cmdpath ? "&2" + CommandsHandler.getLabel() + "." + (alias.getType() == CommandAliasType.custom ? "customalias." + alias.getAliasAsOneWordNS() : "command." + alias.getCmiCommandName()) : null);
			rm.show(player);
			ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();
			Snd s = new Snd().setSender(console).setTarget(player);
			LC.info_NoPlayerPermission.sendMessage(console, s, "[permission]",
			    CommandsHandler.getLabel() + "." + (alias.getType() == CommandAliasType.custom ? "customalias." + alias.getAliasAsOneWordNS() : "command." + alias.getCmiCommandName()));
			return false;
		    }
		}
	    }

	    // ------ Processing aliases ------

	    List<String> label = new ArrayList<String>();
	    // For "/home a b" the list is [home, a, b], which updateCommands uses to fill the alias's
	    // commands.
	    label.add(commandLabel);
	    label.addAll(Arrays.asList(args));

	    List<String> sourceCommands = new ArrayList<String>(alias.getCommands());
	    List<String> commands = CMI.getInstance().getAliasManager().updateCommands(alias, label, sourceCommands);

	    Snd s = new Snd().setSender(sender).setTarget(sender);
	    for (int i = 0; i < commands.size(); i++) {
		String cmd = commands.get(i);

		// Placeholders are filled in every command except those starting with the attachcommand or
		// aliaseditor subcommand, which keep their raw text.
		if (!cmd.startsWith(CommandsHandler.getLabel() + " " + attachcommand.class.getSimpleName()) && !cmd.startsWith(CommandsHandler.getLabel() + " " + aliaseditor.class.getSimpleName()))
		    cmd = CMI.getInstance().getLM().updateSnd(s, cmd);
		commands.set(i, cmd);
	    }

	    // Fast path for a player whose alias expands to exactly one command that the specialized
	    // manager does not handle.
	    if ((sender instanceof Player) && !commands.isEmpty() && commands.size() == 1 && !CMI.getInstance().getSpecializedCommandManager().isSpecializedCommand(commands.get(0))) {

		CMICommand cmd = null;

		if (alias.getCmiCommandName() != null) {
		    cmd = CMI.getInstance().getCommandManager().getCommands().get(alias.getCmiCommandName());
		}

		String aliasCommand = CMIArray.toString(commands.toArray(new String[commands.size()]));

		// The cooldown is keyed on the joined command text; a refused use returns false.
		if (!CMI.getInstance().getCooldownManager().canUseCmd(sender, aliasCommand))
		    return false;

		String cmdLine = alias.getCleanCommand();

		// Strip the leading plugin label so the first word is the sub command name
		String cl = cmdLine.toLowerCase().startsWith(CommandsHandler.getLabel()) ? cmdLine.substring(Math.min(CommandsHandler.getLabel().length() + 1, cmdLine.length()), cmdLine.length()) : cmdLine;

		// Splits into at most two parts. With label "cmi", a clean command "cmi heal all" gives cl
		// "heal all" and cla ["heal", "all"]. Math.min keeps substring in range when the line is
		// the bare label.
		String[] cla = cl.split(" ", 2);

		String aliasName = cla[0];

		// Falls back to the first word when the alias names no plugin command.
		if (!aliasName.isEmpty() && cmd == null) {
		    cmd = CMI.getInstance().getCommandManager().getCommands().get(aliasName);
		}

		try {

		    if (cmd != null && cmd.getCmdClass() != null) {
			String argString = CMIArray.toString(args);

			// With class name "heal", args [bob] and rest "all", this builds "heal bob all", which
			// is then split back into args.
			aliasCommand = cmd.getCmdClass().getClass().getSimpleName() + (argString.isEmpty() ? "" : (" " + argString)) + (cla.length > 1 ? " " + cla[1] : "");

			args = aliasCommand.split(" ");

			return CMI.getInstance().getCommandManager().onCommand(sender, this, alias.getType().toString(), args);
		    }
		} catch (Throwable e) {
		    // Logs whether the plugin, sender and args are null, then falls through to the general
		    // path below.
		    CMI.getInstance().consoleMessage((CMI.getInstance() == null) + " " + (sender == null) + " " + (args == null));
		    e.printStackTrace();
		}
	    }

	    if (sender instanceof Player)
		CMI.getInstance().getPlayerManager().sendMessageToCommandSpies((Player) sender, commandLabel + " " + CMIArray.toString(args));

	    // Players run through the alias path. Command blocks run only when the block's state is a
	    // CommandBlock; otherwise nothing runs, yet true is still returned.
	    if (sender instanceof Player) {
		CMI.getInstance().getSpecializedCommandManager().processAliasCmdsAsPlayer(alias.getAlias(), commands, (Player) sender);
	    } else if (sender instanceof BlockCommandSender) {
		Block b = ((BlockCommandSender) sender).getBlock();
		if (b != null && b.getState() instanceof CommandBlock)
		    CMI.getInstance().getSpecializedCommandManager().processCmds(commands);
	    } else
		CMI.getInstance().getSpecializedCommandManager().processCmds(commands, sender);

	    return true;
	}

	@Override
	public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
	    // Subbase aliases return null here; other aliases delegate to the owning CommandReg's
	    // onTabComplete.
	    if (this.alias.getType() == CommandAliasType.subbase) {
		return null;
	    } else {
		if (exe != null) {
		    return exe.onTabComplete(sender, this, alias, args);
		}
	    }
	    return null;
	}
    }
}
