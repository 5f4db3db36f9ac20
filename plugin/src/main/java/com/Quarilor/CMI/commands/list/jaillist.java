/*
 * Shows jails as clickable chat lines, choosing the level of detail from whatever arguments
 * resolve. perform scans the arguments for a jail name and a numeric cell id. With no jail it
 * lists every jail, each linking back to this command with its name. With a jail but no id it
 * lists that jail's cells, each linking back with jail and id. With both it calls showCellInfo,
 * which lists the jailed players and links each one to the unjail command.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Jail.CMIJail;
import com.Quarilor.CMI.Modules.Jail.CMIJailCell;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.command.CommandSender;

public class jaillist implements Cmd {

    /**
     * Registers default templates under keys that getIM later looks up, with placeholders such as
     * [place] filled from the pairs passed there.
     */
    @Override
    public void getExtra(ConfigReader c) {
	c.get("jailList", "{gcs}[place]{gcp}. {gcs}[jailName] {gcp}Cells:{gcs}[cellCount] {gcp}Jailed:{gcs}[count]");
	c.get("cellList", "{gcs}[place]{gcp}. {gcp}Id:{gcs}[cellId] {gcp}Jailed:{gcs}[count]");
	c.get("jailedBy", "{gcp}Jailed by: {gcs}[playerDisplayName]");
	c.get("cellJailedList", "{gcs}[place]. {gcs}[playerDisplayName] {gcp}release in {gcs}[time]");
	c.get("Release", "{gcp}Click to release");
    }

    @Override
    @CAnnotation(info = "List jails", args = "(jailName) (cellId)", tab = {"jail", "cellId"},
	regVar = { 0, 1, 2 },
	consoleVar = { 0, 1, 2 },
	modules = "jail")
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	CMIJail jail = null;
	Integer id = null;

	// Argument order does not matter: an argument is tried as a jail name until one matches,
	// otherwise it is parsed as a cell id. Only the first match of each kind is kept, and anything
	// else is ignored. For example, "5 prison" gives id 5 and jail prison, provided no jail is
	// named 5.
	for (String one : args) {
	    if (jail == null) {
		CMIJail j = plugin.getJailManager().getByName(one);
		if (j != null) {
		    jail = j;
		    continue;
		}
	    }

	    if (id == null) {
		try {
		    id = Integer.parseInt(one);
		} catch (Exception e) {
		}
	    }
	}

	if (jail == null) {

	    int place = 0;

	    if (plugin.getJailManager().getJails().isEmpty()) {
		LC.info_nothingToShow.sendMessage(sender);
		return null;
	    }

	    LC.info_Spliter.sendMessage(sender);
	    for (Map.Entry<String, CMIJail> one : plugin.getJailManager().getJails().entrySet()) {
		// The 1-based place follows the map's iteration order.
		place++;

		CMIJail cJail = one.getValue();

		RawMessage rm = new RawMessage();

		rm.addText(CMILC.getIM(this, "jailList", "[place]", place, "[jailName]", cJail.getName(), "[cellCount]", cJail.getCells().size(), "[count]", cJail.getCountInCells()));
		rm.addHover(Arrays.asList("{gcp}" + cJail.getArea().getWorldName(), LC.info_Click.getLocale()));
		// Clicking reruns this command with the jail name, which reaches the cell listing below.
		rm.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + cJail.getName());
		rm.build();
		rm.show(sender);
	    }
	    return true;
	}

	if (id == null) {
	    int place = 0;
	    LC.info_Spliter.sendMessage(sender);
	    for (Map.Entry<Integer, CMIJailCell> one : jail.getCells().entrySet()) {
		CMIJailCell cell = one.getValue();
		place++;
		RawMessage rm = new RawMessage();

		rm.addText(CMILC.getIM(this, "cellList", "[place]", place, "[cellId]", cell.getId(), "[count]", cell.getJailed().size()));
		rm.addHover(LC.info_Click);
		// Clicking reruns with jail and cell id, which reaches showCellInfo.
		rm.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + jail.getName() + " " + cell.getId());
		rm.build();
		rm.show(sender);
	    }
	    return true;
	}

	CMIJailCell cell = jail.getCells().get(id);

	// An id with no matching cell in this jail returns false and prints nothing.
	if (cell == null)
	    return false;

	showCellInfo(sender, cell);

	return true;
    }

    public static void showCellInfo(CommandSender sender, CMIJailCell cell) {
	LC.info_Spliter.sendMessage(sender);
	// Players whose user cannot be resolved are skipped before i is incremented, so the numbering
	// stays contiguous.
	int i = 0;
	for (UUID pinfo : cell.getJailed()) {
	    CMIUser user = CMI.getInstance().getPlayerManager().getUser(pinfo);

	    if (user == null)
		continue;

	    i++;

	    Snd pSnd = new Snd();
	    pSnd.setTarget(user);

	    Snd jSnd = new Snd();

	    // A null jailedBy is shown as the console.
	    if (user.getJailedBy() == null) {
		jSnd.setTargetName(LC.info_Console.getLocale());
	    } else {
		jSnd.setTarget(CMIUser.getUser(user.getJailedBy()));
	    }

	    RawMessage rm = new RawMessage();

	    rm.addText(CMILC.getIM(jaillist.class, "cellJailedList", pSnd, "[place]", i, "[time]", CMITimeManager.to24hourShort(user.getJailedForTime())));

	    rm.addHover(Arrays.asList(user.getJailedReason() == null ? "NA" : user.getJailedReason(), CMILC.getIM(jaillist.class, "Release"), CMILC.getIM(jaillist.class, "jailedBy", jSnd)));
	    rm.addCommand(CommandsHandler.getLabel() + " " + unjail.class.getSimpleName() + " " + user.getName());
	    rm.build();
	    rm.show(sender);
	}
    }

}
