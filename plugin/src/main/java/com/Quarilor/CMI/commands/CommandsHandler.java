/*
 * Routes every "/cmi" command to a command object and builds its help and usage text. fillCommands
 * scans the plugin jar for classes in the "list" subpackage and instantiates each one that has a
 * CAnnotation-marked method. It stores them in the commands map, keyed by lowercase class name.
 * onCommand screens the sender, resolves command-block selectors and player placeholders, and
 * finds the command by exact name or by edit distance. It then checks permissions, cooldown,
 * warm-up, the annotation's argument counts and command cost before calling perform, and charges
 * money after a successful run. Each command's enabled state is computed lazily from its modules
 * and cached on the command, and fillCommands must run before any lookup can succeed.
 */
package com.Quarilor.CMI.commands;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.CommandAlias;
import com.Quarilor.CMI.Containers.CommandAliasType;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.CmdCost.CMICommandCost;
import com.Quarilor.CMI.Modules.CmdCost.CMICommandCostUsage;
import com.Quarilor.CMI.Modules.Homes.CmiHome;
import com.Quarilor.CMI.Modules.ModuleHandling.CMIModule;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;
import com.Quarilor.CMI.commands.list.dsign;
import com.Quarilor.CMI.commands.list.home;
import com.Quarilor.CMI.commands.list.killall;
import com.Quarilor.CMI.commands.list.placeholders;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMIArray;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Messages.CMIMessages;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.ProxiedCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class CommandsHandler implements CommandExecutor {
    /**
     * Root word used in cooldown and warm-up keys, usage roots, redirects and getCommandPrefix.
     */
    public static final String label = "cmi";
    /**
     * Static so the static getClass can build class names; it stays empty until a handler has been
     * constructed.
     */
    private static String packagePath = "";

    /**
     * Any non-zero value makes onCommand refuse every command, logging msg to the console first
     * when msg is not empty.
     */
    public static int stage = 0;
    public static String msg = "";

    /**
     * TreeMap keyed by lowercase simple class name, so the help listing and the best-match scan
     * walk commands alphabetically.
     */
    private Map<String, CMICommand> commands = new TreeMap<String, CMICommand>();

    /**
     * Lowercase names appended by setBaseCommandState on disable; a plain list, so repeated
     * disables add duplicates until clearDisabledBase.
     */
    private List<String> disabledBase = new ArrayList<String>();

    /**
     * When false, fillCommands skips test-flagged commands and getCmdClass refuses them.
     */
    private boolean testServer = false;

    /**
     * Instantiates a new commands handler.
     *
     * @param plugin the plugin
     */
    public CommandsHandler(CMI plugin) {
        this.plugin = plugin;

        // Resolves to this package plus ".list", the package fillCommands scans for command
        // classes.
        packagePath = this.getClass().getPackage().getName() + ".list";

        if (CMILib.getInstance().getReflectionManager().getServerName().equals("Example_Server")) {
            // testServer becomes true only when both the server name and the first loaded world's
            // seed match fixed values; this reads Bukkit.getWorlds().get(0), so at least one world
            // must be loaded by construction time.
            if (Bukkit.getWorlds().get(0).getSeed() == 1782374759L) {
                testServer = true;
            }
        }
    }

    public Boolean performCMICommand(CommandSender sender, Cmd cmdClass, String... arg) {
        return performCMICommand(sender, cmdClass.getClass(), arg);
    }

    /**
     * Each argument is split on single spaces, so {"a b", "c"} becomes {"a", "b", "c"}; a null
     * array is passed through unchanged. The class's lowercase simple name selects the command.
     * This path calls perform directly and skips the permission, cooldown, warm-up, argument-count
     * and cost checks done by onCommand.
     */
    public Boolean performCMICommand(CommandSender sender, Class<?> clazz, String... arg) {

        if (arg != null) {
            List<String> rArg = new ArrayList<String>();
            for (String one : arg) {
                rArg.addAll(Arrays.asList(one.split(" ")));
            }
            arg = rArg.toArray(new String[0]);
        }

        return performCMICommand(sender, commands.get(clazz.getSimpleName().toLowerCase()), arg);
    }

    public Boolean performCMICommand(CommandSender sender, CMICommand cmd, String[] arg) {
        // Unregistered classes reach here as a null cmd and yield false; otherwise perform's
        // Boolean, possibly null, is returned as is.
        if (sender == null || cmd == null)
            return false;
        return cmd.getCmdClass().perform(plugin, sender, arg);
    }

    /*
     * (non-Javadoc)
     * @see org.bukkit.command.CommandExecutor#onCommand(org.bukkit.command.
     * CommandSender, org.bukkit.command.Command, java.lang.String,
     * java.lang.String[])
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, final String label, String[] args) {

        // Because && binds tighter than ||, this refuses a first argument "rmc" from any sender,
        // and refuses every remote console command when the config disallows RCON commands.
        if (args.length > 0 && args[0].equalsIgnoreCase("rmc") || sender instanceof RemoteConsoleCommandSender && !CMI.getInstance().getConfigManager().isAllowRconCommands()) {
            return false;
        }

        // Any other sender type is accepted only when its lowercase simple class name is listed as
        // a custom command sender; otherwise the attempt is logged to the console and refused.
        if (!(sender instanceof Player) && !(sender instanceof ConsoleCommandSender) && !(sender instanceof BlockCommandSender) && !(sender instanceof RemoteConsoleCommandSender)
            && !(sender instanceof ProxiedCommandSender) && !CMI.getInstance().getConfigManager().getCustomCommandSenders().contains(sender.getClass().getSimpleName().toLowerCase())) {

            CMIMessages.consoleMessage("Unknown CMI command source (" + sender.getName() + " - " + sender.getClass().getSimpleName() + ") " + CMIArray.toString(args));
            return false;
        }

        // The whole argument line is looked up as an alias; when it was typed under the base "cmi"
        // label and the alias disables the base, the sender gets the no-command message.
        CommandAlias cmdAlias = CMI.getInstance().getAliasManager().getAliasForCommand(CMIArray.toString(args));

        if (cmd != null && cmd.getName().equalsIgnoreCase(getLabel()) && cmdAlias != null && cmdAlias.isDisableBase()) {
            LC.info_NoCommand.sendMessage(sender);
            return false;
        }

        try {
            // For command blocks, @p and @r are replaced by the name of the first selected entity,
            // and other selectors stay as typed. A throwing argument stays as typed and the
            // remaining arguments are still resolved. Afterwards the sender becomes the console
            // for every command except killall.
            if (sender instanceof org.bukkit.command.BlockCommandSender) {

                for (int i = 0; i < args.length; i++) {
                    String _var = args[i];
                    try {
                        List<Entity> entities = Bukkit.selectEntities(sender, _var.toLowerCase());

                        if (!entities.isEmpty() && (_var.equalsIgnoreCase("@p") || _var.equalsIgnoreCase("@r"))) {
                            args[i] = entities.get(0).getName();
                        }
                    } catch (Throwable e) {
                    }
                }

                if (args.length > 0 && !args[0].equalsIgnoreCase(killall.class.getSimpleName()) || args.length == 0)
                    sender = Bukkit.getConsoleSender();
            }
        }
 catch (Exception e) {
 e.printStackTrace(); 
}

        // Base permission gate. Players get a no-permission text whose hover shows the node only
        // when the config or the permisiononerror permission allows it. The console is told about
        // every refused sender, players or not.
        if (!CMIPerm.command.hasPermission(sender, false, 5000L)) {
            if (sender instanceof Player) {
                boolean showPerm = plugin.getConfigManager().isPermisionOnError() || CMIPerm.permisiononerror.hasPermission(sender, false, 5000L);
                RawMessage rm = new RawMessage();
                rm.addText(LC.info_NoPermission.getLocale()).addHover(showPerm ? "&2" + CMIPerm.command.getPermission() : null);
                rm.show(sender);
            }
            ConsoleCommandSender sc = Bukkit.getServer().getConsoleSender();
            Snd snd = new Snd().setSender(sc).setTarget(sender);
            CMILC.sendMessage(sc, LC.info_NoPlayerPermission.getLocale(snd, "[permission]", CMIPerm.command.getPermission()), false);
            return false;
        }

        // A bare "/cmi" opens help page 1 unless the main help page is switched off.
        if (args.length == 0) {
            if (!Config.ShowMainHelpPage) {
                LC.info_NoCommand.sendMessage(sender);
                return false;
            }
            return help(sender, 1);
        }

        // "?" or "help" with an optional page number; a non-integer page sends an integer hint and
        // returns true, and pages below 1 are clamped, so "/cmi help 0" shows page 1.
        if ((args.length == 1 || args.length == 2) && (args[0].equalsIgnoreCase("?") || args[0].equalsIgnoreCase("help"))) {

            if (!Config.ShowMainHelpPage) {
                LC.info_NoCommand.sendMessage(sender);
                return false;
            }

            int page = 1;
            if (args.length == 2) {
                try {
                    page = Integer.parseInt(args[1]);
                } catch (NumberFormatException e) {
                    LC.info_UseInteger.sendMessage(sender);
                    return true;
                }
            }

            if (page < 1)
                page = 1;

            return help(sender, page);
        }

        // Searching for command by string;
        String commandName = args[0].toLowerCase();
        // Null for an unknown name, for a test command on a non-test server, and for a command
        // whose modules are disabled.
        Cmd cmdClass = getCmdClass(commandName);

        // For players, every argument after the command name that contains a placeholder is
        // replaced with its value for that player, before any fuzzy match. The placeholders and
        // dsign commands are excluded so they receive the raw placeholder text.
        if (sender instanceof Player && !commandName.equalsIgnoreCase(placeholders.class.getSimpleName()) && !commandName.equalsIgnoreCase(dsign.class.getSimpleName())) {
            for (int i = 1; i < args.length; i++) {
                String var = args[i];
                if (CMI.getInstance().getPlaceholderAPIManager().containsPlaceHolder(var)) {
                    args[i] = CMI.getInstance().getPlaceholderAPIManager().coolDownPlaceHolders(var, (Player) sender);
                }
            }
        }

        if (cmdClass == null) {
            // Fuzzy fallback. Cooldown and warm-up are checked against the matched class name plus
            // the remaining arguments, so "/cmi hme x" matched to home is checked as "cmi home x".
            // A started warm-up ends the call. The cached disabled flag is checked here because
            // getBestCmdmatch does not apply getCmdClass's module checks.
            cmdClass = getBestCmdmatch(commandName);
            if (cmdClass != null) {
                String full = CMIArray.toString(args, 1);
                if (!full.isEmpty())
                    full = " " + full;
                if (!plugin.getCooldownManager().canUseCmd(sender, CommandsHandler.getLabel() + " " + cmdClass.getClass().getSimpleName() + full)) {
                    return false;
                }

                if (plugin.getWarmUpManager().startCmdUsage(sender, CommandsHandler.getLabel() + " " + cmdClass.getClass().getSimpleName() + full)) {
                    return false;
                }
                CMICommand cc = commands.get(cmdClass.getClass().getSimpleName().toLowerCase());
                if (cc != null && cc.getEnabled() != null && !cc.getEnabled()) {
                    CMIMessages.sendMessage(sender, "&7Command module disabled (" + cmdClass.getClass().getSimpleName() + ")");
                    return false;
                }
            }
        }

        // Any command is run only while stage is 0.
        if (cmdClass != null && stage == 0) {
            String commandsName = cmdClass.getClass().getSimpleName();

            // A player typing "/cmi home" with exactly one home gets that home's name appended,
            // for example ["home", "base"]. The cooldown is checked on the key "cmi home " and the
            // warm-up is started with the home name; the cooldown is then recorded through
            // canUseCmd.
            if (sender instanceof Player && commandsName.equalsIgnoreCase(home.class.getSimpleName()) && args.length == 1) {
                CMIUser user = plugin.getPlayerManager().getUser((Player) sender);
                if (user.getHomes().size() == 1) {
                    CmiHome h = user.getHomes().values().iterator().next();
                    args = CMIArray.addLast(args, h.getName());
                    if (plugin.getCooldownManager().isCmdInCooldown(sender, CommandsHandler.getLabel() + " " + home.class.getSimpleName() + " "))
                        return false;
                    if (plugin.getWarmUpManager().startCmdUsage(sender, CommandsHandler.getLabel() + " " + home.class.getSimpleName() + " " + h.getName())) {
                        return false;
                    }
                    plugin.getCooldownManager().canUseCmd(sender, CommandsHandler.getLabel() + " " + home.class.getSimpleName() + " ");
                }
            }

            // The comparison ignores case, so it differs only after a fuzzy match. The sender gets
            // a clickable message that runs the corrected command with the remaining arguments.
            // When similar-command prevention is on, processing stops here; otherwise the guessed
            // command goes on to run.
            if (!commandsName.equalsIgnoreCase(args[0])) {
                RawMessage rm = new RawMessage();
                String rawCommand = "";
                for (int i = 1; i < args.length; i++) {
                    if (!rawCommand.isEmpty())
                        rawCommand += " ";
                    rawCommand += args[i];
                }
                rm.addText(LC.info_cantFindCommand.getLocale("[%1]", args[0], "[%2]", commandsName)).addHover(LC.info_Click.getLocale()).addCommand(getLabel() + " " + commandsName + " " + rawCommand);
                rm.show(sender);
                if (plugin.getConfigManager().isOptimizationsSimilarCommandPrevention())
                    return false;
            }

            // Per-command node "cmi.command.<name>". A refused player holding the permission of
            // the annotation's redirect class is re-dispatched as "cmi <redirect> <rest>" and the
            // call returns true. Otherwise the player is messaged, the console is notified, and
            // the player's "cmi <name>" cooldown is removed so the refused attempt does not count.
            if (!hasCommandPermission(sender, commandsName, 50L)) {
                if (sender instanceof Player) {
                    CMICommand cc = getCommands().get(cmdClass.getClass().getSimpleName());
                    if (cc != null && !cc.getAnottation().redirectClass().equals(Void.class)) {
                        Class<?> alias = cc.getAnottation().redirectClass();
                        if (hasCommandPermission(sender, alias.getSimpleName(), 50L)) {
                            plugin.performCommand(sender, getLabel() + " " + alias.getSimpleName() + " " + CMIArray.toString(CMIArray.removeFirst(args)));
                            return true;
                        }
                    }
                    boolean showPerm = plugin.getConfigManager().isPermisionOnError() || CMIPerm.permisiononerror.hasPermission(sender, false, 5000L);
                    RawMessage rm = new RawMessage();
                    rm.addText(LC.info_NoPermission.getLocale()).addHover(showPerm ? "&2cmi.command." + commandsName : null);
                    rm.show(sender);
                    ConsoleCommandSender sc = Bukkit.getServer().getConsoleSender();
                    Snd snd = new Snd().setSender(sc).setTarget(sender);
                    LC.info_NoPlayerPermission.sendMessage(sc, snd, "[permission]", "cmi.command." + commandsName);
                } else
                    LC.info_NoPermission.sendMessage(sender);
                if (sender instanceof Player) {
                    plugin.getCooldownManager().removeCooldown(sender, CommandsHandler.getLabel() + " " + commandsName);
                }
                return false;
            }

            // From here args holds only the command's own arguments.
            args = CMIArray.removeFirst(args);

            // A trailing "?" shows usage when neither ignoreHelpPage nor subIgnoreHelpPage is set.
            // With subIgnoreHelpPage only a lone "?" shows usage, so "/cmi x ?" shows usage while
            // "/cmi x sub ?" reaches the command. With only ignoreHelpPage set, every "?" is
            // passed through to the command.
            if (args.length > 0 && args[args.length - 1].equals("?")) {

                CMICommand cc = getCommands().get(cmdClass.getClass().getSimpleName());
                if (cc == null || !cc.getAnottation().ignoreHelpPage() && !cc.getAnottation().subIgnoreHelpPage()) {
                    sendUsage(sender, commandsName);
                    return false;
                }

                if (args.length == 1 && cc.getAnottation().subIgnoreHelpPage()) {
                    sendUsage(sender, commandsName);
                    return false;
                }
            }

            // Argument counts are checked against each annotated method's annotation: regVar for
            // players and consoleVar for every other sender.
            for (Method method : cmdClass.getClass().getMethods()) {
                if (!method.isAnnotationPresent(CAnnotation.class))
                    continue;
                CAnnotation ca = method.getAnnotation(CAnnotation.class);
                if (sender instanceof Player) {
                    int[] regVar = ca.regVar();

                    List<Integer> reg = new ArrayList<Integer>();

                    boolean regAllowed = true;
                    boolean f = true;
                    // The value 666 marks the sender type as not allowed. If any entry is
                    // negative, the list only excludes: -n forbids exactly n arguments, -100
                    // forbids zero, and every other count is allowed. If all entries are
                    // non-negative, the count must appear in the list, and an empty array rejects
                    // every count. For example, {0, 1} rejects 2 arguments, while {-1} rejects 1
                    // argument and accepts 3.
                    for (int one : regVar) {
                        if (one < 0)
                            regAllowed = false;
                        reg.add(one);
                    }

                    int size = args.length;

                    if (reg.contains(666)) {
                        LC.info_FromConsole.sendMessage(sender);
                        return false;
                    }

                    if (reg.contains(-size))
                        f = false;

                    if (reg.contains(size))
                        f = true;

                    if (reg.contains(-100) && size == 0)
                        f = false;

                    if (regAllowed && !reg.contains(size))
                        f = false;

                    if (!f) {
                        sendUsage(sender, cmdClass.getClass().getSimpleName(), false);
                        return false;
                    }
                } else {
                    int[] consoleVar = ca.consoleVar();

                    List<Integer> reg = new ArrayList<Integer>();

                    boolean regAllowed = true;
                    boolean f = true;
                    // Same rules as the player branch, with 666 telling the sender that the
                    // command is in-game only.
                    for (int one : consoleVar) {
                        if (one < 0)
                            regAllowed = false;
                        reg.add(one);
                    }

                    int size = args.length;

                    if (reg.contains(666)) {
                        LC.info_Ingame.sendMessage(sender);
                        return false;
                    }

                    if (reg.contains(-size))
                        f = false;

                    if (reg.contains(size))
                        f = true;

                    if (reg.contains(-100) && size == 0)
                        f = false;

                    if (regAllowed && !reg.contains(size))
                        f = false;

                    if (!f) {

                        sendUsage(sender, cmdClass.getClass().getSimpleName(), false);
                        return false;
                    }

                }

            }

            // The "<>-<>" marker is stripped from the last argument only, after the counts were
            // checked.
            if (args.length > 0)
                args[args.length - 1] = args[args.length - 1].replace("<>-<>", "");

            // Arguments are joined with a leading space, so ["a", "b"] gives " a b" and the cost
            // key "cmi home a b"; no arguments give an empty suffix and the key "cmi home".
            String shortcut = CMIArray.toString(args, " ");
            if (!shortcut.isEmpty())
                shortcut = " " + shortcut;

            // A stop from the cost manager clears the player's cooldown under both "cmi <name>"
            // and "cmi <name> " before returning.
            if (!plugin.getCommandCostManager().isContinueCommand(sender, "cmi " + cmdClass.getClass().getSimpleName() + shortcut)) {
                if (sender instanceof Player) {
                    plugin.getCooldownManager().removeCooldown(sender, CommandsHandler.getLabel() + " " + commandsName);
                    plugin.getCooldownManager().removeCooldown(sender, CommandsHandler.getLabel() + " " + commandsName + " ");
                }
                return false;
            }
            // A false result shows usage without the explanation. A false or null result for a
            // player removes the cooldown keyed by the lowercased arguments, so failed runs leave
            // no cooldown behind.
            Boolean result = cmdClass.perform(plugin, sender, args);

            if (result != null && !result)
                sendUsage(sender, commandsName, false);

            if ((result == null || !result) && sender instanceof Player) {
                if (args.length > 0)
                    plugin.getCooldownManager().removeCooldown(sender, CommandsHandler.getLabel() + " " + commandsName + " " + CMIArray.toString(args, " ").toLowerCase());
                else
                    plugin.getCooldownManager().removeCooldown(sender, CommandsHandler.getLabel() + " " + commandsName);
            }

            // Money is charged only after a true result for a player whose cost usage is not
            // CostBypass. With enough money the cost is withdrawn and the pending confirmation
            // cleared; otherwise the player is only told about the shortfall.
            if (result != null && result && sender instanceof Player && !plugin.getCommandCostManager().canUseCmd(sender, "cmi " + cmdClass.getClass().getSimpleName() + shortcut).equals(CMICommandCostUsage.CostBypass)) {
                CMICommandCost cost = plugin.getCommandCostManager().getCost("cmi " + cmdClass.getClass().getSimpleName() + shortcut);
                CMIUser user = plugin.getPlayerManager().getUser((Player) sender);
                if (cost != null && cost.getCost() > 0) {
                    if (user.hasMoney(cost.getCost())) {
                        user.withdraw(cost.getCost());
                        cost.removeConfirmation(user.getUniqueId());
                        if (cost.isInformOnCharge())
                            LC.econ_charged.sendMessage(sender, "[amount]", plugin.getEconomyManager().format(cost.getCost()));
                    } else {
                        LC.econ_notEnoughMoney.sendMessage(sender, "[amount]", plugin.getEconomyManager().format(cost.getCost()));
                    }
                }
            }

            // A null result counts as false.
            return (result != null) && result;
        } else {
            if (stage != 0 && !msg.isEmpty())
                plugin.consoleMessage(msg);

            LC.info_NoCommand.sendMessage(sender);
            return false;
        }
    }

    /**
     * Returns the user's name, or "bob" when the user or the name is null.
     */
    public String getUserName1(CMIUser user) {
        String name = "bob";
        if (user != null && user.getName() != null) {
            name = user.getName();
        }
        return name;
    }

    public String getUserName2(CMIUser user) {
        // Optional.map gives an empty result when getName returns null, so this returns the same
        // values as getUserName1.
        return Optional.ofNullable(user).map(CMIUser::getName).orElse("bob");
    }

    /**
     * Non-players always pass. A player passes with the wildcard "*" node or with the node for
     * commandName, and loc is forwarded to both checks unchanged.
     */
    public static boolean hasCommandPermission(CommandSender sender, String commandName, Long loc) {
        if (sender instanceof Player)
            if (!CMIPerm.command_$1.hasPermission(sender, false, true, loc, "*"))
                return CMIPerm.command_$1.hasPermission(sender, false, true, loc, commandName);

        return true;
    }

    /**
     * The usage root follows getCommandRoot's rules. "[command]" in the locale format is filled
     * with the root, and "[arguments]" with a space plus the command's args text, or removed when
     * that text is missing or empty; for example, "home" with args "[name]" and label removal off
     * gives root "cmi home" and arguments " [name]".
     */
    private String getUsage(String cmd) {
        String usage = "";

        String realCmd = cmd;
        if (plugin.getAliasManager().getAll().containsKey(cmd.toLowerCase()) && plugin.getAliasManager().getAll().get(cmd.toLowerCase()).getState()) {
            realCmd = cmd;
        } else if (plugin.getAliasManager().getFrom().containsKey("cmi " + cmd)) {
            realCmd = plugin.getAliasManager().getFrom().get("cmi " + cmd).getAlias();
        } else {
            realCmd = plugin.getConfigManager().isOptimizationsCommandRemoveLabel() ? cmd : "cmi " + cmd;
        }

        usage = plugin.getLM().getMessage("command.help.output.cmdFormat", "[command]", realCmd);

        String sKey = "command." + cmd + ".help.args";
        if (plugin.getLM().containsKey(sKey) && !plugin.getLM().getMessage(sKey).isEmpty()) {
            usage = usage.replace("[arguments]", " " + plugin.getLM().getMessage(sKey));
        } else {
            usage = usage.replace("[arguments]", "");
        }
        return usage;
    }

    private String getCommandRoot(String cmd) {
        // An enabled alias keyed by the lowercase name keeps cmd as given. An alias registered
        // from "cmi <cmd>" returns that alias. Otherwise the root is "cmi <cmd>", or the bare name
        // when the label-removal option is set.
        if (plugin.getAliasManager().getAll().containsKey(cmd.toLowerCase()) && plugin.getAliasManager().getAll().get(cmd.toLowerCase()).getState()) {
            return cmd;
        } else if (plugin.getAliasManager().getFrom().containsKey("cmi " + cmd)) {
            return plugin.getAliasManager().getFrom().get("cmi " + cmd).getAlias();
        } else {
            return plugin.getConfigManager().isOptimizationsCommandRemoveLabel() ? cmd : "cmi " + cmd;
        }
    }

    public void sendUsage(CommandSender sender, String cmd) {
        sendUsage(sender, cmd, true);
    }

    public void sendUsage(CommandSender sender, String cmd, boolean showExplanation) {
        // The usage line is prefixed with yellow, and real newlines are turned into the two
        // characters "\n" before sending.
        CMILC.sendMessage(sender,
            (CMIChatColor.YELLOW + plugin.getLM().getMessage("command.help.output.usage")).replace("%usage%", getUsage(cmd)).replace("\n", "\\n"), false, true, true, false);
        CMILC.sendMessage(sender, plugin.getLM().getMessage("command.help.output.helpPageDescription", "[description]", plugin.getLM().getMessage("command." + cmd + ".help.info")), false);

        // A list explanation is sent line by line. A line starting with "<T>" keeps that marker
        // and takes only the last color of the explanation format in place of the template; a
        // single-string explanation fills the template once.
        if (showExplanation && plugin.getLM().containsKey("command." + cmd + ".help.explanation")) {
            if (!plugin.getLM().isString("command." + cmd + ".help.explanation")) {
                for (String one : plugin.getLM().getMessageList("command." + cmd + ".help.explanation")) {
                    if (one.startsWith("<T>")) {
                        CMILC.sendMessage(sender,
                            "<T>" + CMIChatColor.getLastColors(plugin.getLM().getMessage("command.help.output.explanation")) + one.substring(3, one.length()), false);
                    } else
                        CMILC.sendMessage(sender, plugin.getLM().getMessage("command.help.output.explanation", "[explanation]", one), false);
                }
            } else
                CMILC.sendMessage(sender, plugin.getLM().getMessage("command.help.output.explanation", "[explanation]", plugin.getLM().getMessage("command." + cmd + ".help.explanation")), false);
        }
    }

    protected boolean help(CommandSender sender, int page) {
        // GetCommands supplies visible, enabled, permitted commands with their priority; an empty
        // result sends no-permission and still returns true.
        Map<String, Integer> Pages = GetCommands(sender);
        if (Pages.size() == 0) {
            LC.info_NoPermission.sendMessage(sender);
            return true;
        }

        // With command sorting off, entries are reordered by ascending priority; the sort is
        // stable, so equal priorities keep the TreeMap's alphabetical order.
        if (!plugin.getConfigManager().isOptimizationsCommandSorting())
            Pages = sort(Pages);

        // Seven entries per page, so 20 commands give 3 pages and page 3 holds entries 15 to 20;
        // isContinue skips entries before the page and isBreak stops after it.
        PageInfo pi = new PageInfo(7, Pages.size(), page);
        CMILC.sendMessage(sender, plugin.getLM().getMessage("command.help.output.title"), false);

        RawMessage rm = new RawMessage();
        for (Entry<String, Integer> one : Pages.entrySet()) {
            if (pi.isBreak())
                break;
            if (pi.isContinue())
                continue;
            rm.addText(plugin.getLM().getMessage("command.help.output.cmdInfoFormat").replace("[command]", getUsage(one.getKey())).replace("[description]", plugin.getLM().getMessage("command." + one.getKey() + ".help.info")));
            rm.addHover(plugin.getLM().getMessage("command." + one.getKey() + ".help.info"));
            // Clicking an entry puts "/<root> " into the chat box; pagination controls run "/cmi
            // ?".
            rm.addSuggestion("/" + getCommandRoot(one.getKey()) + " ");
            if (!pi.isBreak() && pi.getPositionForOutput() <= pi.getEnd())
                rm.addText("\n");
        }
        rm.show(sender);

        pi.autoPagination(sender, "/cmi ?");
        return true;
    }

    /**
     * Each class loader URL is scanned as a jar; a URL that cannot become a URI is skipped, and a
     * null pointer failure logs the package and returns what was collected so far.
     */
    public static HashSet<String> getClassesFromPackage(String packageName) {
        HashSet<String> classes = new HashSet<String>();

        try {
            URLClassLoader loader = (URLClassLoader) CMI.class.getClassLoader();
            for (URL url : loader.getURLs()) {
                try {
                    classes.addAll(getClassesInSamePackageFromJar(packageName, url.toURI().getPath()));
                } catch (URISyntaxException e) {
                }
            }

        } catch (java.lang.NullPointerException e) {
            CMI.getInstance().consoleMessage(packageName + " does not appear to be a valid package (Null pointer exception)");
        }

        return classes;
    }

    /**
     * Keeps .class entries under the package path, drops the path and slashes, and folds inner
     * classes into their outer class. For example, "com/Quarilor/CMI/commands/list/home$1.class"
     * gives "home". Any exception keeps what was collected so far, and the jar is always closed.
     */
    private static HashSet<String> getClassesInSamePackageFromJar(String packageName, String jarPath) {

        JarFile jarFile = null;

        HashSet<String> classes = new HashSet<String>();
        try {

            String relPath = packageName.replace(".", "/");

            jarFile = new JarFile(jarPath);
            Enumeration<JarEntry> entries = jarFile.entries();

            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String entryName = entry.getName();
                String className = null;
                if (entryName == null || !entryName.endsWith(".class") || !entryName.startsWith(relPath))
                    continue;
                className = entryName.replace(relPath, "").replace(".class", "").replace("/", "");
                // "home$1" is cut at the first "$" to give "home".
                if (className.contains("$"))
                    className = className.split("\\$")[0];
                classes.add(className);
            }

        } catch (Exception exception) {
        } finally {
            if (jarFile != null)
                try {
                    jarFile.close();
                } catch (Exception e) {
                }
        }

        return classes;
    }

    /**
     * Skips hidden, test-flagged and cached-disabled commands. Without a cached state, the command
     * is marked disabled if any listed module is off, else enabled, and that flag stays cached. A
     * null sender skips the permission check. Values are annotation priorities.
     */
    public Map<String, Integer> GetCommands(CommandSender sender) {
        Map<String, Integer> Pages = new TreeMap<String, Integer>();

        outer: for (Entry<String, CMICommand> one : commands.entrySet()) {

            if (one.getValue().getAnottation().hidden())
                continue;
            if (one.getValue().getAnottation().test())
                continue;
            if (one.getValue().getEnabled() != null && !one.getValue().getEnabled())
                continue;

            if (one.getValue().getEnabled() == null) {
                if (one.getValue().getAnottation().modules().length > 0) {
                    for (String moduleName : one.getValue().getAnottation().modules()) {
                        if (!CMIModule.isEnabled(moduleName)) {
                            one.getValue().setEnabled(false);
                            continue outer;
                        }
                    }
                }

                one.getValue().setEnabled(true);
            }

            if (sender != null && !hasCommandPermission(sender, one.getKey(), 5000L)) {
                continue;
            }

            Pages.put(one.getKey(), one.getValue().getAnottation().priority());
        }
        return Pages;
    }

    /**
     * Each class is registered through its first CAnnotation-marked method only, using that
     * method's annotation; getMethods gives no fixed order, so which annotation wins among several
     * is not fixed. A class that is not a Cmd stops at its first annotated method. Instantiation
     * needs a public no-argument constructor, and failures print "!!! <name>" with the stack
     * trace. Running this again replaces entries with the same key and never removes any.
     */
    public void fillCommands() {

        Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
        for (String one : getClassesFromPackage(packagePath)) {
            Class<?> clazz = getClass(one);
            if (clazz != null)
                classes.put(one, clazz);
        }

        for (Entry<String, Class<?>> one : classes.entrySet()) {
            Method[] methods = one.getValue().getMethods();
            for (Method method : methods) {
                if (!method.isAnnotationPresent(CAnnotation.class))
                    continue;
                String command = one.getKey();
                try {
                    if (!Cmd.class.isAssignableFrom(one.getValue()))
                        break;
                    Cmd CmdClass = (Cmd) one.getValue().getConstructor().newInstance();
                    CMICommand cc = new CMICommand(CmdClass, command, method.getAnnotation(CAnnotation.class));
                    if (cc.getAnottation().test() && !testServer)
                        continue;
                    commands.put(command.toLowerCase(), cc);

                } catch (Throwable e) {
                    Bukkit.getConsoleSender().sendMessage("!!! " + command);
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    private static Class<?> getClass(String className) {
        // Names containing "notfinished" in any case are skipped.
        if (className.toLowerCase().contains("notfinished"))
            return null;
        Class<?> clazz;
        try {
            // Loaded by lowercased name, so "Home" loads "<packagePath>.home"; a failed load is
            // logged and returns null.
            clazz = Class.forName(packagePath + "." + className.toLowerCase());
        } catch (Throwable e) {
            CMI.getInstance().consoleMessage("&cFailed to load " + className.toLowerCase() + " command!");
            e.printStackTrace();
            return null;
        }

        return clazz;
    }

    /**
     * Uses the same lazy enabled caching as GetCommands, and also logs each attempt to use a
     * disabled command.
     */
    private Cmd getCmdClass(String query) {
        CMICommand cmd = commands.get(query.toLowerCase());

        if (cmd == null || cmd.getAnottation().test() && !testServer)
            return null;
        if (cmd.getEnabled() != null && !cmd.getEnabled()) {
            plugin.consoleMessage("&5Someone tried to use command for disabled module (" + cmd.getName() + ")");
            return null;
        }

        if (cmd.getEnabled() == null) {
            if (cmd.getAnottation().modules().length > 0) {
                for (String moduleName : cmd.getAnottation().modules()) {
                    if (!CMIModule.isEnabled(moduleName)) {
                        cmd.setEnabled(false);
                        plugin.consoleMessage("&5Someone tried to use command for disabled module (" + cmd.getName() + ")");
                        return null;
                    }
                }
            }

            cmd.setEnabled(true);
        }

        return cmd.getCmdClass();
    }

    private Cmd getBestCmdmatch(String query) {

        // A threshold of zero or less turns fuzzy matching off.
        if (plugin.getConfigManager().getOptimizationsSimilarCommandChecker() <= 0)
            return null;

        Cmd CmdClass = null;
        // The limit starts at twice the query length and tightens to each accepted distance. Ties
        // go to the later key because only a strictly larger distance is skipped, and the scan
        // stops at the first distance of 1.
        int lengh = query.length() * 2;
        for (Entry<String, CMICommand> entry : commands.entrySet()) {
            int calc = distance(entry.getKey(), query);

            if (calc > lengh)
                continue;

            lengh = calc;
            CmdClass = entry.getValue().getCmdClass();

            if (lengh == 1)
                break;
        }

        if (CmdClass != null) {
            // Similarity is 100 minus distance times 100 over the class name length: "hme" against
            // "home" has distance 1 and gives 75, accepted with threshold 70 and rejected with 80.
            Double perc = 100 - ((double) lengh * 100D) / ((double) CmdClass.getClass().getSimpleName().length());
            if (plugin.getConfigManager().getOptimizationsSimilarCommandChecker() <= perc)
                return CmdClass;
        }
        return null;
    }

    /**
     * Case-insensitive Levenshtein distance kept in one row, where nw holds the previous row's
     * diagonal cell; "kitten" and "sitting" give 3, and an empty side gives the other string's
     * length.
     */
    public static int distance(String lhs, String rhs) {
        lhs = lhs.toLowerCase();
        rhs = rhs.toLowerCase();
        int[] costs = new int[rhs.length() + 1];
        for (int i = 0; i < costs.length; i++)
            costs[i] = i;
        for (int i = 1; i <= lhs.length(); i++) {
            costs[0] = i;
            int nw = i - 1;
            for (int j = 1; j <= rhs.length(); j++) {
                int cj = Math.min(1 + Math.min(costs[j], costs[j - 1]), lhs.charAt(i - 1) == rhs.charAt(j - 1) ? nw : nw + 1);
                nw = costs[j];
                costs[j] = cj;
            }
        }
        return costs[rhs.length()];
    }

    /**
     * Returns a LinkedHashMap in stable ascending priority order.
     */
    private static Map<String, Integer> sort(Map<String, Integer> passedMap) {
        List<Entry<String, Integer>> list = new LinkedList<>(passedMap.entrySet());
        Collections.sort(list, new Comparator<Entry<String, Integer>>() {
            public int compare(Entry<String, Integer> a, Entry<String, Integer> b) {
                return a.getValue().compareTo(b.getValue());
            }
        });

        Map<String, Integer> sortedMap = new LinkedHashMap<>();
        for (Entry<String, Integer> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

    /**
     * Gets the commands.
     *
     * @return the commands
     */
    public Map<String, CMICommand> getCommands() {
        return commands;
    }

    public static String getLabel() {
        return label;
    }

    public boolean isTestServer() {
        return testServer;
    }

    /**
     * Drops a leading "/" and then a leading "cmi ". An enabled base-type alias for the rest
     * returns the alias; otherwise the result is "cmi <rest>", so "/cmi heal" gives "cmi heal".
     */
    public static String getCommandPrefix(String arg) {
        if (arg.startsWith("/"))
            arg = arg.substring(1);

        if (arg.startsWith(getLabel() + " "))
            arg = arg.substring(getLabel().length() + 1);

        CommandAlias cmdAlias = CMI.getInstance().getAliasManager().getAliasForCommand(arg);

        if (cmdAlias != null && cmdAlias.getState() && cmdAlias.getType() == CommandAliasType.base) {
            return cmdAlias.getAlias();
        }

        return getLabel() + " " + arg;
    }

    /**
     * Enabling only updates the command's flag and leaves the name in disabledBase; disabling
     * records the lowercase name even when no such command is registered.
     */
    public void setBaseCommandState(String command, boolean enabled) {
        CMICommand cc = getCommands().get(command.toLowerCase());
        if (cc != null) {
            cc.setBaseEnabled(enabled);
        }

        if (!enabled)
            addDisabledBase(command.toLowerCase());

    }

    public List<String> getDisabledBase() {
        return disabledBase;
    }

    public void clearDisabledBase() {
        disabledBase.clear();
    }

    public void addDisabledBase(String command) {
        disabledBase.add(command);
    }

    /**
     * Set once by the constructor and used for every manager lookup made through the instance.
     */
    protected CMI plugin;
}
