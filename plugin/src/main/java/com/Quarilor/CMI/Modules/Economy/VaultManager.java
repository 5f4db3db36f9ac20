package com.Quarilor.CMI.Modules.Economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * What the program knows of the Vault plug-in on this server.
 */
public class VaultManager {

    private Plugin getVault() {
	return Bukkit.getPluginManager().getPlugin("Vault");
    }

    /**
     * Vault's version, or null without Vault.
     */
    public String getVersion() {
	Plugin vault = getVault();
	return vault == null ? null : vault.getDescription().getVersion();
    }

    /**
     * Whether the installed Vault build carries an economy connector for this program.
     */
    public boolean isSupportsCmi() {
	Plugin vault = getVault();
	if (vault == null)
	    return false;
	try {
	    Class.forName("net.milkbowl.vault.economy.plugins.Economy_CMI", false, vault.getClass().getClassLoader());
	    return true;
	} catch (Throwable e) {
	    return false;
	}
    }
}
