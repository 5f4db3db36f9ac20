/*
 * Reads Modules.yml, writes a header and a commented entry for each module, and sets each module's
 * enabled flag from its stored boolean, defaulting to true when the key is absent. It then logs
 * the enabled and disabled counts, saves the file, and registers listeners for enabled modules
 * only. Finally it calls setEnabled(null) on every command, so this happens only after the module
 * flags are settled.
 */
package com.Quarilor.CMI.Modules.ModuleHandling;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.commands.CMICommand;

import java.util.Arrays;
import java.util.Map;

public class CMIModuleManager {

    public static void load() {
	ConfigReader config = null;

	try {
	    config = new ConfigReader("Modules.yml");
	} catch (Exception e) {
	    e.printStackTrace();
	}

	// If the file cannot be read, the stack trace is printed and load returns without changing any
	// module flag, listener or command.
	if (config == null)
	    return;

	int enabled = 0;
	int disabled = 0;

	config.header(Arrays.asList("",
				    "List of modules you can turn on and off if you dont use them to save some server resources",
				    "This will COMPLETELY disable some of the features",
				    "For this to take effect you will need to perform full server restart",
				    "Disabling some of modules will disable appropriate commands, like cuffed will disable cuff command, silentChest will disable silentChest command and so on",
				    "Disabled commands will not appear in tab complete and it will return error message that command by this name doesnt exist"));

	for (CMIModule one : CMIModule.values()) {
	    // The comment ends with " and up" when the module has no upper version, and otherwise with
	    // " to <version> version".
	    config.addComment(one.toString(), " ", one.getDesc(), "Applies for servers from " + one.getFromVersion().getShortFormated() + (one.getToVersion() == null ? " and up" : " to " + one.getToVersion().getShortFormated() + " version"));
	    one.setEnabled(config.get(one.toString(), true));
	    if (one.isEnabled())
		enabled++;
	    else
		disabled++;
	}

	CMI.getInstance().consoleMessage("&5" + enabled + " &2Enabled &7and &5" + disabled + " &cDisabled &7modules");

	config.save();

	// Listeners are registered only after every flag is set and the file saved.
	registerListeners();

	for (Map.Entry<String, CMICommand> one : CMI.getInstance().getCommandManager().getCommands().entrySet()) {
	    one.getValue().setEnabled(null);
	}
    }

    /**
     * Registers the listeners of the enabled modules. Any Exception or Error is swallowed so one
     * failing module cannot stop the rest.
     */
    public static void registerListeners() {
	for (CMIModule one : CMIModule.values()) {
	    if (one.isEnabled()) {
		try {
		    one.registerListener();
		} catch (Exception | Error e) {
		}
	    }
	}
    }
}
