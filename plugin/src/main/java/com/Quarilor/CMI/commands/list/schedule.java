/*
 * Lets a sender trigger a named schedule on demand, once the schedule module is confirmed enabled.
 * The arguments are scanned so that the "-updatetimer" flag selects safePerform and not perform,
 * and any other argument becomes the schedule name. An unknown schedule gets a message back and
 * nothing runs.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.ModuleHandling.CMIModule;
import com.Quarilor.CMI.Modules.Sheduler.Schedule;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;

public class schedule implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
    }

    @Override
    @CAnnotation(info = "Trigger schedule", args = "[scheduleName] (-updatetimer)", tab = {
	"scheduleName", "-updatetimer" }, regVar = { 1, 2 }, consoleVar = { 1, 2 })
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	if (!CMIModule.schedule.isEnabled()) {
	    LC.info_ModuleNotEnabled.sendMessage(sender);
	    return null;
	}

	String name = null;
	boolean updatetimer = false;

	// The flag may appear in any position. With several non-flag arguments the last one wins, so
	// "a b" looks up "b".
	for (String one : args) {
	    if (one.equals("-updatetimer")) {
		updatetimer = true;
	    } else {
		name = one;
	    }
	}

	Schedule schedule = plugin.getSchedulerManager().getSchedule(name, true);
	if (schedule == null) {
	    CMILC.info_noSchedule.sendMessage(sender);
	    return null;
	}

	if (updatetimer) {
	    schedule.safePerform();
	} else {
	    schedule.perform();
	}

	return true;
    }

}
