/*
 * Shows the chat filter's emojis to the sender as one paged, clickable line, 100 per page, on
 * servers at 1.16_R1 or newer. perform checks the server version and that emojis exist, then picks
 * a page number from the arguments and calls showPage. showPage builds a PageInfo whose pageChange
 * callback calls showPage again, so the page links redraw this same view.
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
        // This default text becomes the second hover line for each emoji, read back in showPage
        // through CMILC.getIM.
        cfg.get("hovers", Arrays.asList("&fShift+Click"));
    }

    @CAnnotation(
		info = "&ePick emoji",
		args = "",
		tab = {},
		explanation = { 
			},
		consoleVar = 666,
		others = true)
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	if (Version.isCurrentLower(Version.v1_16_R1)) {
	    LC.info_versionNotSupported.sendMessage(sender);
	    return null;
	}

	if (plugin.getChatFilterManager().getEmojis().isEmpty()) {
	    LC.info_FeatureNotEnabled.sendMessage(sender);
	    return null;
	}

	// Zero means no page has been found yet, so a parsed 0 does not stop the search: "0 abc 4"
	// gives page 4.
	int page = 0;

	// First argument that parses as a number is used as the page
	for (int i = 0; i < args.length; i++) {
	    String arg = args[i];
	    if (page == 0) {
		try {
		    page = Integer.parseInt(arg);
		} catch (Throwable e) {
		}
	    }
	}

	// A negative or missing page becomes 1; "-2" stops the search and is then clamped here.
	if (page <= 0)
	    page = 1;

	showPage(sender, page);
	return true;
    }

    private static void showPage(CommandSender sender, int i) {

	// The pageChange override sends a page switch back through showPage, so the same list is shown
	// again at the new page.
	PageInfo pi = new PageInfo(100, CMI.getInstance().getChatFilterManager().getEmojis().size(), i) {
	    @Override
	    public Boolean pageChange(int page) {
		showPage(sender, page);
		return true;
	    }
	};

	Iterator<String> it = CMI.getInstance().getChatFilterManager().getEmojis().iterator();

	LC.info_Spliter.sendMessage(sender);

	RawMessage rm = new RawMessage();

	// isContinue skips emojis before the current page and isBreak stops after its last one.
	while (it.hasNext() && !pi.isBreak() && it.hasNext()) {
	    String emoji = it.next();
	    if (pi.isContinue()) {
		continue;
	    }

	    // The colour alternates with each emoji's position on the page so that neighbouring emojis
	    // can be told apart.
	    rm.addText((pi.getPositionForOutput() % 2 == 0 ? "&7" : "&f") + " " + emoji + " ");

	    rm.addHover(Arrays.asList(emoji, CMILC.getIM(emojipicker.class, "hovers")));
	    rm.addInsertion(emoji);
	    rm.addSuggestion(emoji);

	    if (!it.hasNext() || pi.isBreak())
		break;
	}

	rm.show(sender);

	// The page links rerun this command, built from the command label and the class name.
	pi.autoPagination(sender, CommandsHandler.getLabel() + " " + emojipicker.class.getSimpleName());
    }

}
