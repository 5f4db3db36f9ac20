/*
 * Lists stored ban entries ten per page as clickable raw messages. Each line has a delete symbol
 * that runs unban for the target, then the entry text, which runs checkban. The entry's hover
 * shows the ban source, the expiry if there is one, and users linked to the target through the IP
 * manager. The texts come from the ipbanlist locale section. "-s", if the sender has the silent
 * permission, is carried into the unban and page commands, and "-p:N" chooses the page.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIBanRecords;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.utils.DateFormat;

import java.util.Set;

import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.BanEntry;
import org.bukkit.command.CommandSender;

public class banlist implements Cmd {

    /**
     * No locale keys of its own; line texts are read from the ipbanlist command's section.
     */
    @Override
    public void getExtra(ConfigReader config) {
    }

    @Override
    @CAnnotation(info = "Ban list", args = "(-s)", multiTab = "-s", regVar = {
        0, 1, 2}, consoleVar = {0, 1, 3}, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	Integer page = null;
	boolean silent = false;
	for (String one : args) {
	    switch (one.toLowerCase()) {
	    case "-s":
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
		break;
	    default:
		break;
	    }

	    // An unparsable "-p:" value is ignored, leaving page null, which then defaults to 1.
	    if (one.startsWith("-p:"))
		try {
		    page = Integer.parseInt(one.replace("-p:", ""));
		} catch (Exception ignored) {
		}
	}

	if (page == null)
	    page = 1;

	Set<BanEntry> list = CMIBanRecords.getBanEntries().getBanEntries();
	if (list.isEmpty()) {
	    LC.info_nothingToShow.sendMessage(sender);
	    return true;
	}
	PageInfo pi = new PageInfo(10, list.size(), page);

	LC.info_Spliter.sendMessage(sender);

	CMILC.getIM(banlist.class, "banList");

	for (BanEntry one : list) {
	    // The ban set is not indexed, so PageInfo walks it, skipping entries before the page and
	    // stopping after it.
	    if (pi.isBreak())
		break;
	    if (pi.isContinue())
		continue;

	    BanEntry ban = one;

	    StringBuilder ipcSb = new StringBuilder();
	    int ic = 0;

	    // The ban target is used as the IP key to find related users; a null result leaves the
	    // related list empty.
	    Set<CMIUser> ipc = plugin.getIpManager().getUsers(ban.getTarget());
	    if (ipc != null) {
		for (CMIUser user : ipc) {
		    if (user.getName() == null)
			continue;
		    ic++;
		    // A separator goes before every name but the first. ic resets when it passes 5, so
		    // names 1–5 share a line, a newline comes before the 6th, and the next comes before
		    // the 12th.
		    if (!ipcSb.toString().isEmpty())
			ipcSb.append(LC.info_ListSpliter.getLocale());
		    if (ic > 5) {
			ic = 0;
			ipcSb.append("\n");
		    }
		    ipcSb.append(user.getName());
		}
	    }

	    RawMessage rm = new RawMessage();
	    // Clicking the symbol runs unban on the target, adding -s when listing silently.
	    rm.addText(LC.modify_deleteSymbol.getLocale()).addHover(LC.modify_deleteSymbolHover.getLocale("[text]", ban.getTarget()
	    )).addCommand(CommandsHandler.getLabel() + " " + unban.class.getSimpleName() + " " + ban.getTarget() + (silent ? " -s" : "")
	    ).build();
	    // Expiry and related-user lines are added to the hover only when present; shift-click
	    // inserts the target and clicking runs checkban on it.
	    rm.addText(" " + CMILC.getIM("ipbanlist", "banList", "[place]", pi.getPositionForOutput(), "[ip]", ban.getTarget(),
		"[reason]", ban.getReason())).addHover(CMILC.getIM("ipbanlist", "bannedBy", "[source]", ban.getSource()) + (ban
		    .getExpiration() == null ? "" : "\n" + CMILC.getIM("ipbanlist", "ends", "[time]", DateFormat.MiliToDate(ban.getExpiration()
			.getTime()))) + (ipcSb.toString().isEmpty() ? "" : "\n" + CMILC.getIM("ipbanlist", "related", "[list]",
			    ipcSb.toString()))).addInsertion(ban.getTarget()).addCommand(CommandsHandler.getLabel() + " " + checkban.class
				.getSimpleName() + " " + ban.getTarget()).build();
	    rm.show(sender);
	}

	// Page links repeat the silent flag and pass the page number with the "-p:" prefix that the
	// argument loop parses.
	pi.autoPagination(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + (silent ? " -s" : "") + " ", "-p:");

	return true;
    }

}
