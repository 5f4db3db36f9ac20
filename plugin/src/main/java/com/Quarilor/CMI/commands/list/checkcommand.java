/*
 * Searches the non-hidden registered commands for a keyword and shows the matches as a paged list
 * of clickable lines. perform first splits the arguments into a page number and a keyword. It then
 * gathers matching commands into a map keyed by command, so a command that matches in several ways
 * is listed once. With no keyword every non-hidden command is listed. Entries come out in HashMap
 * iteration order, not sorted, ten per page.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CommandAlias;
import com.Quarilor.CMI.Containers.CommandAliasType;
import com.Quarilor.CMI.Containers.PInfo;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.CMICommand;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.HashMap;
import java.util.Map;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;

public class checkcommand implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        // Default message templates; the bracketed placeholders are filled in perform by these
        // same key names.
        c.get("list", "{gcs}[place]{gcp}. {gcs}[command] {gcn}[args]");
        c.get("hover", "{gcs}[desc]");
        c.get("variableColor", "{gcn}");
        c.get("noCommandFound", "{gcw}No commands found by this keyword");
    }

    @Override
    @CAnnotation(info = "Search for possible commands by keyword", args = "(key word)", regVar = {
	0,
	1,
	2 }, consoleVar = {
	    0,
	    1,
	    2 }, others = false)
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {
	Integer page = null;
	String alias = null;
	// Each argument is either a page flag or the keyword, and a later keyword replaces an earlier
	// one, so "a b" searches only for "b".
	for (String arg : args) {
	    if (arg.startsWith("-p:")) {
		try {
		    // "-p:3" gives page 3; "-p:x" fails to parse, falls through and becomes the keyword
		    // "-p:x".
		    page = Integer.parseInt(arg.replace("-p:", ""));
		    continue;
		} catch (Exception e) {
		}
	    }
	    alias = arg.toLowerCase();
	}

	if (page == null)
	    page = 1;

	HashMap<CMICommand, PInfo> cmds = new HashMap<>();

	if (alias != null) {
	    for (Map.Entry<String, CMICommand> one : plugin.getCommandManager().getCommands().entrySet()) {
		CMICommand cmd = one.getValue();
		if (cmd.getAnottation().hidden())
		    continue;
		// The keyword is lowercased and compared with the command name, its argument text and its
		// info text.
		if (cmd.getName().contains(alias) || cmd.getAnottation().args().toLowerCase().contains(alias) || cmd.getAnottation().info().toLowerCase().contains(alias)) {
		    cmds.put(cmd, new PInfo(cmd.getName(), cmd.getAnottation().info()));
		} else if (cmd.getAnottation().explanation() != null && cmd.getAnottation().explanation().length > 0) {
		    for (String exp : cmd.getAnottation().explanation()) {
			if (exp.toLowerCase().contains(alias)) {
			    cmds.put(cmd, new PInfo(cmd.getName(), cmd.getAnottation().info()));
			}
		    }
		}
	    }

	    // Only default aliases of type subbase whose target command exists are checked; a match
	    // reuses the command as key, replacing any earlier entry for it.
	    for (Map.Entry<String, CommandAlias> s : plugin.getAliasManager().getDefaultAlias().entrySet()) {
		CommandAlias a = s.getValue();
		if (a.getType() != CommandAliasType.subbase)
		    continue;

		CMICommand cm = plugin.getCommandManager().getCommands().get(a.getCmiCommandName());
		if (cm == null)
		    continue;
		if (a.getAlias().contains(alias)) {
		    cmds.put(cm, new PInfo(a.getAlias(), cm.getAnottation().info()));
		}
	    }
	} else {
	    for (Map.Entry<String, CMICommand> one : plugin.getCommandManager().getCommands().entrySet()) {
		CMICommand cmd = one.getValue();
		if (cmd.getAnottation().hidden())
		    continue;
		cmds.put(cmd, new PInfo(cmd.getName(), cmd.getAnottation().info()));
	    }
	}

	if (cmds.isEmpty()) {
	    CMILC.info(this, sender, "noCommandFound");
	    return null;
	}

	// Ten entries per page; the page and total count drive the isEntryOk and isBreak checks below.
	PageInfo pi = new PageInfo(10, cmds.size(), page);

	LC.info_Spliter.sendMessage(sender);

	for (Map.Entry<CMICommand, PInfo> one : cmds.entrySet()) {
	    if (!pi.isEntryOk())
		continue;
	    if (pi.isBreak())
		break;

	    RawMessage rm = new RawMessage();
	    // The visible line uses the command's own name and translated args, whichever way it
	    // matched; clicking runs "/label name ?" with colors stripped, and the suggestion fills
	    // "/label name".
	    rm.addText(CMILC.getIM(this, "list", "[place]", pi.getPositionForOutput(), "[command]", one.getKey().getName(), "[args]", one.getKey().getTranslatedArgs()))
		.addHover(CMILC.getIM(this, "hover", "[desc]", plugin.getLM().getMessage("command." + one.getKey().getName() + ".help.info")))
		.addCommand(CMIChatColor.stripColor("/" + CommandsHandler.getLabel() + " " + one.getKey().getName() + " ?"))
		.addSuggestion("/" + CommandsHandler.getLabel() + " " + one.getKey().getName());

	    rm.show(sender);
	}

	// The pagination command rebuilds this command with the same keyword and the "-p:" prefix that
	// the parser above reads, so other pages repeat the same search.
	pi.autoPagination(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + (alias == null ? "" : " " + alias), "-p:");

	return true;
    }

}
