package com.Quarilor.CMI.Modules.Backup;

import com.Quarilor.CMI.CMI;

import java.io.File;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

/**
 * Data base back ups. Its settings are read early on start (before the data base opens), from
 * Settings/BackUp.yml, written with its defaults when missing.
 */
public class CMIBackUpManager {

    private static String folderName = "Backups";

    /**
     * Reads Settings/BackUp.yml and makes sure the back up folder exists.
     */
    public static void loadConfig() {
	CMI plugin = CMI.getInstance();
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "BackUp.yml"));
	c.addComment("Folder", "Folder inside the plugin's folder where data base back ups are kept");
	folderName = c.get("Folder", "Backups");
	c.save();

	File folder = new File(plugin.getDataFolder(), folderName);
	if (!folder.isDirectory())
	    folder.mkdirs();
    }
}
