/*
 * Shows the chat filter's emojis to the sender as one paged, clickable message, refusing on
 * servers older than 1.16 R1 or when no emojis are loaded. perform takes the page from the
 * arguments and calls showPage, whose PageInfo callback calls showPage again when the page
 * changes.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.Arrays;
import java.util.Iterator;

import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.command.CommandSender;

public class emojipicker implements Cmd {
    @Override
    public void getExtra(ConfigReader cfg) {
	// Supplies the default hover line under "hovers", which showPage reads through CMILC.getIM.
	cfg.get("hovers", Arrays.asList("{gcs}Shift+Click"));
    }

    @Override
    @CAnnotation(info = "Pick emoji", args = "", tab = {}, explanation = {}, consoleVar = 666, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	if (Version.isCurrentLower(Version.v1_16_R1)) {
	    LC.info_versionNotSupported.sendMessage(sender);
	    return null;
	}

	if (plugin.getChatFilterManager().getEmojis().isEmpty()) {
	    LC.info_FeatureNotEnabled.sendMessage(sender);
	    return null;
	}

	int page = 0;

	// A page of 0 counts as unset, so the first argument that parses as a nonzero integer wins; "x
	// 3 5" gives page 3.
	for (String one : args) {
	    if (page == 0) {
		try {
		    page = Integer.parseInt(one);
		} catch (Throwable e) {
		}
	    }
	}
	// Missing or negative page numbers fall back to page 1.
	if (page <= 0)
	    page = 1;

	showPage(sender, page);

	return true;
    }

    private static void showPage(CommandSender sender, int page) {
	PageInfo pi = new PageInfo(100, CMI.getInstance().getChatFilterManager().getEmojis().size(), page) {
	    @Override
	    public Boolean pageChange(int page) {
		showPage(sender, page);
		return true;
	    }
	};

	Iterator<String> iterator = CMI.getInstance().getChatFilterManager().getEmojis().iterator();

	LC.info_Spliter.sendMessage(sender);
	RawMessage rm = new RawMessage();
	while (iterator.hasNext()) {
	    String one = iterator.next();
	    // PageInfo decides which emojis fall outside the requested page, skipping or stopping the
	    // loop.
	    if (pi.isBreak())
		break;

	    if (pi.isContinue())
		continue;

	    // Colours alternate gray and white by output position so that neighbouring emojis stay
	    // distinct.
	    rm.addText((pi.getPositionForOutput() % 2 == 0 ? "&7" : "&f") + " " + one + " ");
	    rm.addHover(Arrays.asList(one, CMILC.getIM(emojipicker.class, "hovers")));

	    rm.addInsertion(one);
	    rm.addSuggestion(one);

	    if (pi.isBreak())
		break;
	}

	rm.show(sender);
	// Navigation links run this command again by its class name.
	pi.autoPagination(sender, CommandsHandler.getLabel() + " " + emojipicker.class.getSimpleName());
    }

}
