package com.Quarilor.CMI.Modules.Hooks;

import com.Quarilor.CMI.CMI;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Other plug-ins the program can work with. init() looks the plug-in up by name on the running
 * server and marks the hook enabled when it is present and enabled; absent plug-ins stay off.
 */
public enum CMIHookType {
    Vault("Vault"),
    VaultPermissions("Vault"),
    Citizens("Citizens"),
    NoCheatPlus("NoCheatPlus"),
    AureliumSkills("AureliumSkills"),
    AuraSkills("AuraSkills"),
    Votifier("Votifier"),
    BlueMap("BlueMap"),
    dynmap("dynmap"),
    PlayerVaults("PlayerVaults"),
    PlaceholderAPI("PlaceholderAPI"),
    MVdWPlaceholderAPI("MVdWPlaceholderAPI"),
    LWC("LWC"),
    mcMMO("mcMMO"),
    Jobs("Jobs");

    private final String pluginName;
    private boolean enabled = false;
    private boolean checked = false;

    CMIHookType(String pluginName) {
	this.pluginName = pluginName;
    }

    /**
     * Checks whether the plug-in is on the server and enabled, and remembers the result.
     */
    public boolean init() {
	checked = true;
	Plugin pl = null;
	try {
	    pl = Bukkit.getPluginManager().getPlugin(pluginName);
	} catch (Throwable e) {
	}
	enabled = pl != null && pl.isEnabled();
	if (enabled && CMI.getInstance() != null)
	    CMI.getInstance().consoleMessage("&3" + name() + " found. &2Enabling support.");
	return enabled;
    }

    public boolean isEnabled() {
	if (!checked)
	    init();
	return enabled;
    }
}
