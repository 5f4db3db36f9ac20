/*
 * Intercepts player commands before the server dispatches them and applies configured command
 * aliases. onCommand runs at LOW priority and handles the permission check, argument splitting,
 * placeholder and sender-variable filling, and command cost. It then either rewrites the message
 * into one expanded command, or cancels the event and runs the expanded list as the player on a
 * scheduler task. onCommandSpy runs at MONITOR priority, after that rewrite or cancel, and
 * forwards uncancelled commands to command spies. It skips any message that still resolves to an
 * alias, because onCommand forwards those cancelled multi-command runs itself.
 */
package com.Quarilor.CMI.Modules.Alias;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.CommandAlias;
import com.Quarilor.CMI.Containers.CommandAliasType;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.CmdCost.CMICommandCost;
import com.Quarilor.CMI.Modules.CmdCost.CMICommandCostUsage;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.commands.list.aliaseditor;
import com.Quarilor.CMI.commands.list.attachcommand;
import com.Quarilor.CMI.commands.list.ban;
import com.Quarilor.CMI.commands.list.dsign;
import com.Quarilor.CMI.commands.list.kick;
import com.Quarilor.CMI.commands.list.mute;
import com.Quarilor.CMI.commands.list.placeholders;
import com.Quarilor.CMI.commands.list.tempban;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class onPreprocessCommand implements Listener {
    
    // Command Intercept
    @EventHandler(priority = EventPriority.LOW)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (event.isCancelled())
            return;

        Player p = event.getPlayer();

        // Runs for every uncancelled command, alias or not, before any alias lookup is made.
        CMI.getInstance().getCTextManager().removeChatEditor(p);

        // Normalises the text to a slash-free form: "/:home" loses its two-character prefix and
        // becomes "home", while "/home" passes this step unchanged and loses its slash on the next
        // step.
        String cmd = event.getMessage().startsWith("/:") ? event.getMessage().substring(2) : event.getMessage();

        if (cmd.startsWith("/"))
            cmd = cmd.substring(1);

        // orig keeps a leading space, so "/ home" gives orig " home" and cmd "home"; the later
        // label comparisons use orig.
        String orig = cmd;
        if (cmd.startsWith(" ")) {
            cmd = cmd.substring(1);
        }

        CommandAlias command = CMI.getInstance().getAliasManager().getAliasForCommand(cmd);
        if (command == null || command.getAlias() == null || cmd == null) {
            return;
        }

        String label = command.getAlias();

        // A message written as "/ " plus an alias is rejected with a format hint, but only once an
        // alias has matched; other "/ " commands pass through.
        if (event.getMessage().startsWith("/ ")) {
            CMILC.info_CommandFormat.sendMessage(p);
            event.setCancelled(true);
            return;
        }

        if (command.isRequiresPerm()) {
            CMI plugin = CMI.getInstance();
            // The node checked depends on the alias type: custom aliases use customalias plus the
            // one-word alias, subbase aliases use command plus the CMI command name, and other
            // types skip the check.
            if ((command.getType() == CommandAliasType.custom && !PermissionsManager.CMIPerm.customalias_$1.hasPermission(p, command.getAliasAsOneWordNS()))
                || (command.getType() == CommandAliasType.subbase && !PermissionsManager.CMIPerm.command_$1.hasPermission(p, command.getCmiCommandName()))) {

                // The hover reveals the missing node when the config enables it or when the player
                // holds the permisiononerror permission.
                boolean showHover = plugin.getConfigManager().isPermisionOnError() || PermissionsManager.CMIPerm.permisiononerror.hasPermission(p);

                RawMessage rm = new RawMessage();

                String pref = command.getType() == CommandAliasType.custom ? "customalias." + command.getAliasAsOneWordNS() : "command." + command.getCmiCommandName();

                rm.addText(LC.info_NoPermission.getLocale()).addHover(showHover ? "&2" + CommandsHandler.getLabel() + "." + pref : null);

                rm.show(p);

                ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();
                Snd senderInfo = new Snd().setSender(console).setTarget(p);

                // The console is also told which player lacked which node.
                LC.info_NoPlayerPermission.sendMessage(console, senderInfo, "[permission]", CommandsHandler.getLabel() + "." + pref);

                event.setCancelled(true);
                return;
            }
        }

        String arg = cmd;

        // Cuts the label off the front of cmd, and leaves cmd whole when it is shorter than the
        // label. A label ending in nonExactAliasSuffix cuts two characters fewer. Example with the
        // exact label "spawn": "spawn me" becomes " me".
        if (arg.length() >= label.length())
            if (label.endsWith(AliasManager.nonExactAliasSuffix)) {
                arg = arg.substring(label.length() - 2);
            } else {
                arg = arg.substring(label.length());
            }

        List<String> args = new ArrayList<String>();
        // Splitting keeps the empty leading piece: " me" gives ["", "me"]. A bare "spawn" gives
        // arg "", which yields a single empty entry.
        if (arg.contains(" ")) {
            args.addAll(Arrays.asList(arg.split(" ")));
        } else
            args.add(arg);

        
        ArrayList<String> aliasCommand = new ArrayList<String>(command.getCommands());
        
        
        
        // Placeholder filling is skipped for aliases of the placeholders and dsign commands. For
        // all others, each argument that contains a placeholder is resolved for this player.
        if (command.getCmiCommandName() == null || (command.getCmiCommandName() != null && !command.getCmiCommandName().equalsIgnoreCase(placeholders.class.getSimpleName())
            && !command.getCmiCommandName().equalsIgnoreCase(dsign.class.getSimpleName()))) {
            
            for (int i = 0; i < args.size(); i++) {
                if (CMI.getInstance().getPlaceholderAPIManager().containsPlaceHolder(args.get(i)))
                    args.set(i, CMI.getInstance().getPlaceholderAPIManager().coolDownPlaceHolders(args.get(i), p));
            }
        }
        
        // updateCommands gets a fresh copy of the alias command list rather than the list returned
        // by getCommands.
        List<String> commands = CMI.getInstance().getAliasManager().updateCommands(command, args, aliasCommand);

        Snd senderInfo = new Snd().setSender(p).setTarget(p);

        for (int i = 0; i < commands.size(); i++) {
            String str = commands.get(i);

            // Sender-variable substitution is skipped for commands that begin with the label plus
            // attachcommand, aliaseditor, mute, ban, tempban or kick. The match is a
            // case-sensitive prefix.
            if (!str.startsWith(CommandsHandler.getLabel() + " " + attachcommand.class.getSimpleName()) && !str.startsWith(CommandsHandler.getLabel() + " " + aliaseditor.class.getSimpleName())
                && !str.startsWith(CommandsHandler.getLabel() + " " + mute.class.getSimpleName()) && !str.startsWith(CommandsHandler.getLabel() + " " + ban.class.getSimpleName())
                && !str.startsWith(CommandsHandler.getLabel() + " " + tempban.class.getSimpleName()) && !str.startsWith(CommandsHandler.getLabel() + " " + kick.class.getSimpleName()))
                str = CMI.getInstance().getLM().updateSnd(senderInfo, str);

            commands.set(i, str);
        }

        // Cost is looked up by the alias label and not by the expanded commands.
        CMICommandCostUsage allowed = CMI.getInstance().getCommandCostManager().canUseCmd(p, label);

        CMIUser user = CMI.getInstance().getPlayerManager().getUser(p);

        CMICommandCost cmdData = CMI.getInstance().getCommandCostManager().getCost(label);

        // NoMoney or Cant cancels only when a positive cost exists and the user cannot pay it;
        // otherwise execution continues. ReqConfirm always cancels and shows a clickable message
        // that sends the bare label.
        if (allowed.equals(CMICommandCostUsage.NoMoney) || allowed.equals(CMICommandCostUsage.Cant)) {
            if (cmdData != null && cmdData.getCost() > 0 && !user.hasMoney(cmdData.getCost())) {
                LC.econ_notEnoughMoney.sendMessage(p, "[amount]", CMI.getInstance().getEconomyManager().format(cmdData.getCost()));
                event.setCancelled(true);
                return;
            }
        } else if (allowed.equals(CMICommandCostUsage.ReqConfirm)) {

            RawMessage rm = new RawMessage();
            rm.addText(CMILC.econ_commandCost.getLocale("[cost]", CMI.getInstance().getEconomyManager().format(cmdData.getCost())));
            rm.addHover(LC.info_Click.getLocale());
            rm.addCommand(label);
            rm.show(p);
            event.setCancelled(true);
            return;
        }

        // Charging is deferred into a runnable so that it happens only on the paths that let the
        // command go ahead. CostBypass is never charged, and a successful withdrawal also clears
        // the user's pending confirmation.
        Runnable charge = () -> {
        if (cmdData != null && cmdData.getCost() > 0 && allowed != CMICommandCostUsage.CostBypass) {
            if (user.hasMoney(cmdData.getCost())) {
                user.withdraw(cmdData.getCost());
                cmdData.removeConfirmation(user.getUniqueId());
                if (cmdData.isInformOnCharge())
                    LC.econ_charged.sendMessage(p, "[amount]", CMI.getInstance().getEconomyManager().format(cmdData.getCost()));
            } else {
                LC.econ_notEnoughMoney.sendMessage(p, "[amount]", CMI.getInstance().getEconomyManager().format(cmdData.getCost()));
            }
        }
        };

        // This branch is skipped only when the base is disabled and the alias type is base or
        // subbase.
        if (!command.isDisableBase() || !(command.getType().equals(CommandAliasType.base) || command.getType().equals(CommandAliasType.subbase))) {
            // A single non-specialized command is run by rewriting the event message, letting the
            // server dispatch it. The charge runs even if the rewrite condition below fails.
            if (!commands.isEmpty() && commands.size() == 1 && !CMI.getInstance().getSpecializedCommandManager().isSpecializedCommand(commands.get(0))) {

                charge.run();
                String str = commands.get(0);

                if (label.equalsIgnoreCase(orig) || (orig.toLowerCase().startsWith(label.toLowerCase())) || label.endsWith(AliasManager.nonExactAliasSuffix))
                    event.setMessage("/" + str);

            } else {
                // Here the prefix test is case-sensitive, and a label ending in "?" counts as a
                // match.
                if (label.equalsIgnoreCase(orig) || orig.startsWith(label) || label.endsWith("?")) {
                    // Extra words with no dynamic variables leave the original command untouched
                    // and uncharged. Example: label "warp" with orig "warp spawn" gives 1 < 2, so
                    // the method returns.
                    if (orig.startsWith(label) && label.split(" ").length <  orig.split(" ").length && ! command.containsDynamicVariables()) {
                        return;
                    }

                    if (command.getType().equals(CommandAliasType.custom)) {
                        // For custom aliases, a true result from startCmdUsage cancels the event,
                        // and so does a failed cooldown check; in both cases no charge is made.
                        if (CMI.getInstance().getWarmUpManager().startCmdUsage(p, orig)) {
                            event.setCancelled(true);
                            return;
                        }
                        if (!CMI.getInstance().getCooldownManager().canUseCmd(p, orig, true, true)) {
                            event.setCancelled(true);
                            return;
                        }
                    }

                    charge.run();

                    event.setCancelled(true);
                    
                    // The message is forwarded to spies here because onCommandSpy skips alias
                    // messages.
                    CMI.getInstance().getPlayerManager().sendMessageToCommandSpies(p, event.getMessage());
                    
                    // A copy is taken so the scheduled task works on its own list.
                    ArrayList<String> process = new ArrayList<String>(commands);
                    
                    // The commands run on a later scheduler task, as the player, under a source
                    // name built from the alias.
                    CMIScheduler.runTask(CMI.getInstance(), () -> {
                            CMI.getInstance().getSpecializedCommandManager().processAliasCmdsAsPlayer("CMIAlias-" + command.getAlias(), process, p);
                    });
                } else
                    charge.run();
            }
        } else {
            charge.run();
            // Base command disabled: run the first command without its leading label
            String str = commands.get(0);
            // Drops the first word of the first command: "first second third" becomes "/second
            // third".
            event.setMessage("/" + str.split(" ", 2)[1]);
        }

    }
    
    
    // Command Spy
    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommandSpy(PlayerCommandPreprocessEvent event) {
        if (event.isCancelled()) {
            return;
        }

        // Only the leading slash is removed, so the whole message, arguments included, is used for
        // the alias lookup.
        String singleWordNonAlias = event.getMessage().startsWith("/") ? event.getMessage().substring(1) : event.getMessage(); // remove slash if exists

        if (CMI.getInstance().getAliasManager().getAliasForCommand(singleWordNonAlias) != null) {
                return; // if it's an alias, we catch this in onCommand()
        }

        CMI.getInstance().getPlayerManager().sendMessageToCommandSpies(event.getPlayer(), event.getMessage());
    }
}
