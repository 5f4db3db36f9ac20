/*
 * Searches permission nodes by keyword and shows them as a paged, hoverable list. perform collects
 * matches from the permission enum entries marked as shown and from the command permissions of
 * non-hidden commands. It keys them by the displayed permission string, so repeats collapse. show
 * then renders one page. Its PageInfo reruns show on the same collected map when the page changes.
 * With no keyword, only the enum permissions are listed, not per-command ones.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.PInfo;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;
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
import org.bukkit.entity.Player;

public class checkperm implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	// Default templates; permissionColor and cmdPermissionColor are prefixed to each node
	// depending on whether it came from a command.
	c.get("list", "{gcs}[place]{gcp}. {gcs}[permission]");
	c.get("hover", "{gcs}[desc]");
	c.get("others", "{gcw}\n---->When command is used on another player<----\n{gcw}Base command required");
	c.get("permissionColor", "{gcp}");
	c.get("cmdPermissionColor", "{gcu}");
	c.get("variableColor", "{gcn}");
	c.get("noPermissionFound", "{gcw}No permissions found by this keyword");
    }

    @Override
    @CAnnotation(priority = 240, info = "Check possible permission nodes", args = "(key word)", multiTab = "[playerName]", regVar = {
	0,
	1,
	2 }, consoleVar = {
	    0,
	    1,
	    2 }, others = false)
    public Boolean perform(final CMI plugin, final CommandSender sender, String[] args) {
	Integer page = null;
	String alias = null;
	// The same argument parsing as the command search: "-p:N" sets the page, any other argument
	// becomes the lowercased keyword, and the last one wins.
	for (String arg : args) {
	    if (arg.startsWith("-p:")) {
		try {
		    page = Integer.parseInt(arg.replace("-p:", ""));
		    continue;
		} catch (Exception e) {
		}
	    }
	    alias = arg.toLowerCase();
	}

	if (page == null)
	    page = 1;

	HashMap<String, PInfo> perm = new HashMap<>();

	if (alias != null) {
	    for (CMIPerm p : CMIPerm.values()) {
		if (!p.getShow())
		    continue;

		// A match on the permission node itself skips the description and variable checks through
		// continue.
		if (p.getPermission().contains(alias)) {
		    perm.put(p.getPermissionForShow(), new PInfo(p.getPermissionForShow(), p.getDesc()));
		    continue;
		}

		if (p.getDesc().toLowerCase().contains(alias)) {
		    perm.put(p.getPermissionForShow(), new PInfo(p.getPermissionForShow(), p.getDesc()));
		} else if (p.getWars() != null && p.getWars().length > 0) {
		    for (String exp : p.getWars()) {
			if (exp.toLowerCase().contains(alias)) {
			    perm.put(p.getPermissionForShow(), new PInfo(p.getPermissionForShow(), p.getDesc()));
			}
		    }
		}
	    }

	    for (Map.Entry<String, CMICommand> one : plugin.getCommandManager().getCommands().entrySet()) {
		if (one.getValue().getAnottation().hidden())
		    continue;

		// A name match adds the command's base permission and, for commands allowing use on
		// others, the others permission too, flagged so the hover shows the extra note.
		if (one.getKey().toLowerCase().contains(alias)) {
		    perm.put(CMIPerm.command_$1.getPermission(one.getKey().toLowerCase()), new PInfo(CMIPerm.command_$1.getPermission(one.getKey().toLowerCase()), one.getValue().getAnottation().info(), true));

		    if (one.getValue().getAnottation().others()) {
			perm.put(
			    CMIPerm.command_$1_others.getPermission(one.getKey().toLowerCase()),
			    new PInfo(CMIPerm.command_$1_others.getPermission(one.getKey().toLowerCase()), one.getValue().getAnottation().info(), true, true));
		    }
		} else if (one.getValue().getAnottation().info().toLowerCase().contains(alias)) {
		    perm.put(CMIPerm.command_$1.getPermission(one.getKey().toLowerCase()), new PInfo(CMIPerm.command_$1.getPermission(one.getKey().toLowerCase()), one.getValue().getAnottation().info(), true));
		} else {
		    for (String exp : one.getValue().getAnottation().explanation()) {
			if (exp.toLowerCase().contains(alias)) {
			    perm.put(CMIPerm.command_$1.getPermission(one.getKey().toLowerCase()), new PInfo(CMIPerm.command_$1.getPermission(one.getKey().toLowerCase()), one.getValue().getAnottation()
				.info(), true));
			}
		    }
		}

	    }
	} else {
	    // No keyword: every shown enum permission is listed, and command permissions are not added
	    // in this branch.
	    for (CMIPerm p : CMIPerm.values()) {
		if (!p.getShow())
		    continue;
		perm.put(p.getPermissionForShow(), new PInfo(p.getPermissionForShow(), p.getDesc()));
	    }
	}

	return show(sender, page, perm, alias);
    }

    /**
     * Renders one page of the collected map; page switches through PageInfo call back here with
     * the same map and keyword instead of searching again.
     */
    private Boolean show(final CommandSender sender, int page, HashMap<String, PInfo> perm, String alias) {
	// Ten entries per page, sized from the collected map.
	PageInfo pi = new PageInfo(10, perm.size(), page) {
	    @Override
	    public Boolean pageChange(int newpage) {
		return checkperm.this.show(sender, newpage, perm, alias);
	    }
	};

	// An empty result sends the not-found message instead of an empty list.
	if (perm.isEmpty()) {
	    CMILC.info(this, sender, "noPermissionFound");
	    return null;
	}

	LC.info_Spliter.sendMessage(sender);

	for (Map.Entry<String, PInfo> one : perm.entrySet()) {
	    if (!pi.isEntryOk())
		continue;
	    if (pi.isBreak())
		break;

	    RawMessage rm = new RawMessage();
	    // Command permissions, flagged by isCmd, get cmdPermissionColor and others get
	    // permissionColor; the suggestion inserts the node with colors stripped.
	    rm.addText(
		CMILC.getIM(this, "list", "[place]", pi.getPositionForOutput(), "[permission]", (!one.getValue().isCmd() ? CMILC.getIM("checkperm", "permissionColor") : CMILC.getIM("checkperm",
		    "cmdPermissionColor")) + one.getValue().getPermission()))
		.addHover(CMILC.getIM(this, "hover", "[desc]", one.getValue().getDesc()) + (one.getValue().isOthers() ? CMILC.getIM(this, "others") : ""))
		.addSuggestion(CMIChatColor.stripColor(one.getValue().getPermission()));

	    // Non-player senders get the description appended as plain text
	    if (!(sender instanceof Player)) {
		rm.addText(" - " + CMILC.getIM(this, "hover", "[desc]", one.getValue().getDesc()) + (one.getValue().isOthers() ? CMILC.getIM(this, "others") : ""));
	    }
	    rm.show(sender);

	}

	// Pagination repeats the command with the same keyword and the "-p:" prefix that perform
	// parses.
	pi.autoPagination(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + (alias == null ? "" : " " + alias), "-p:");

	return true;
    }

}
