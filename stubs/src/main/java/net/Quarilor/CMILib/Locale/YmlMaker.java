// Replacement of the maker's library: puts a default file from the plug-in jar into the data folder.
package net.Quarilor.CMILib.Locale;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.bukkit.plugin.Plugin;

import net.Quarilor.CMILib.CMILib;

/**
 * A file in a plug-in's data folder that has a default copy of the same name among the plug-in's resources.
 */
public class YmlMaker {

    private final Plugin plugin;
    private final String fileName;
    private final File file;

    public YmlMaker(Plugin plugin, String fileName) {
	this.plugin = plugin;
	this.fileName = fileName;
	this.file = new File(plugin.getDataFolder(), fileName);
    }

    /** Copies the resource into the data folder when the file is missing and the jar has it. */
    public void saveDefaultConfig() {
	if (file.exists())
	    return;
	String resource = fileName.replace('\\', '/');
	try (InputStream in = plugin.getResource(resource)) {
	    if (in == null)
		return;
	    if (file.getParentFile() != null)
		file.getParentFile().mkdirs();
	    Files.copy(in, file.toPath());
	} catch (Exception e) {
	    CMILib.getInstance().getLogger().warning("Can't save default " + resource + ": " + e.getMessage());
	}
    }
}
