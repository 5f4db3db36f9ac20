/*
 * Applies command aliases to commands typed at the server console and to those arriving over a
 * remote console connection. Both handlers strip a leading slash, look up the alias and split the
 * text after the label into arguments. They then expand the alias commands and substitute sender
 * variables, with the command sender as both sender and target. A single non-specialized result
 * replaces the command text; otherwise, when the match conditions hold, the event is cancelled and
 * the list is run through the specialized command manager.
 */
package com.Quarilor.CMI.Modules.Alias;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CommandAlias;
import com.Quarilor.CMI.Containers.Snd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.RemoteServerCommandEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class onServerPreprocessCommand implements Listener {
    
    @EventHandler(priority = EventPriority.NORMAL)
    public void onConsoleCommand(ServerCommandEvent event) {
        if (event.isCancelled())
            return;

        String cmd = event.getCommand();
        if (cmd.startsWith("/"))
            cmd = cmd.substring(1);

        CommandAlias command = CMI.getInstance().getAliasManager().getAliasForCommand(cmd);
        if (command == null || command.getAlias() == null || cmd == null) {
            return;
        }

        String label = command.getAlias();

        // The label is cut only when cmd is at least as long as it. Unlike the remote handler,
        // nothing after the label gives an empty args list: "spawn" gives [], while "spawn Bob"
        // gives " Bob" and then ["", "Bob"].
        String arg = "";
        if (cmd.length() >= label.length())
            arg = cmd.substring(label.length());

        List<String> args = new ArrayList<String>();
        if (!arg.isEmpty()) {
            if (arg.contains(" "))
                args.addAll(Arrays.asList(arg.split(" ")));
            else
                args.add(arg);
        }

        ArrayList<String> aliasCommand = new ArrayList<String>(command.getCommands());
        List<String> commands = CMI.getInstance().getAliasManager().updateCommands(command, args, aliasCommand);

        Snd senderInfo = new Snd().setSender(event.getSender()).setTarget(event.getSender());

        for (int i = 0; i < commands.size(); i++) {
            String str = commands.get(i);

            // Each expanded command has sender variables filled in, with no command names
            // exempted.
            str = CMI.getInstance().getLM().updateSnd(senderInfo, str);

            commands.set(i, str);
        }

        Player targetPlayer = null;
        for (String one : args) {
            Player pt = Bukkit.getPlayerExact(one);
            if (pt == null)
                continue;
            targetPlayer = pt;
            break;
        }

        // One non-specialized command replaces the console text, but only when cmd equals the
        // alias ignoring case or starts with it case-sensitively.
        if (!commands.isEmpty() && commands.size() == 1 && !CMI.getInstance().getSpecializedCommandManager().isSpecializedCommand(commands.get(0))) {
            String str = commands.get(0);
            if (command.getAlias().equalsIgnoreCase(cmd) || (cmd.startsWith(command.getAlias())))
                event.setCommand(str);
        } else {
            // Several commands, or a specialized one, are cancelled here and run through
            // processCmds without passing the sender.
            if (command.getAlias().equalsIgnoreCase(cmd) || (cmd.startsWith(command.getAlias()))) {
                event.setCancelled(true);
                CMI.getInstance().getSpecializedCommandManager().processCmds(commands);
            }

        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void RemoteServerCommandEvent(RemoteServerCommandEvent event) {
        if (event.isCancelled())
            return;

        String cmd = event.getCommand();
        if (cmd.startsWith("/"))
            cmd = cmd.substring(1);

        CommandAlias command = CMI.getInstance().getAliasManager().getAliasForCommand(cmd);

        if (command == null || command.getAlias() == null || cmd == null) {
            return;
        }

        String label = command.getAlias();

        String arg;
        // The label is cut with no length guard. Since the split below always adds an entry, the
        // args list is never empty, and "spawn" alone gives [""].
        arg = cmd.substring(label.length());

        List<String> args = new ArrayList<String>();
        if (arg.contains(" ")) {
            args.addAll(Arrays.asList(arg.split(" ")));
        } else
            args.add(arg);

        ArrayList<String> aliasCommand = new ArrayList<String>(command.getCommands());
        List<String> commands = CMI.getInstance().getAliasManager().updateCommands(command, args, aliasCommand);

        Snd senderInfo = new Snd().setSender(event.getSender()).setTarget(event.getSender());
        for (int i = 0; i < commands.size(); i++) {
            String str = commands.get(i);
            str = CMI.getInstance().getLM().updateSnd(senderInfo, str);
            commands.set(i, str);
        }

        if (!commands.isEmpty() && commands.size() == 1 && !CMI.getInstance().getSpecializedCommandManager().isSpecializedCommand(commands.get(0))) {
            String str = commands.get(0);
            // The single-command rewrite needs an exact match ignoring case, so a remote "spawn
            // Bob" is not rewritten here.
            if (command.getAlias().equalsIgnoreCase(cmd))
                event.setCommand(str);
        } else if (!(command.getCmiCommandName() != null) && (cmd.toLowerCase().startsWith(command.getAlias()))) {
            event.setCancelled(true);

            CMI.getInstance().getSpecializedCommandManager().processCmds(commands, event.getSender());
        }

    }
    
}
