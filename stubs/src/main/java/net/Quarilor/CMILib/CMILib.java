// Replacement of the maker's library: its entry point, a plain class on the server class path (the server holds the library as the plug-in CMILib, see CMILibPlugin).
package net.Quarilor.CMILib;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.ItemManager;
import net.Quarilor.CMILib.Locale.LanguageManager;
import net.Quarilor.CMILib.Version.ReflectionManager;

/**
 * The library's shared managers, created on first use. Where the server wants a plug-in for the library's work
 * (scheduling, listeners), the plug-in that uses the library stands in, see {@link #getPlugin()}.
 */
public class CMILib {

    private static CMILib instance;

    private final Logger logger = Logger.getLogger("CMILib");
    private ReflectionManager reflectionManager;
    private GUIManager guiManager;
    private ItemManager itemManager;
    private LanguageManager languageManager;

    private CMILib() {
    }

    private Object server;

    /** The library of the running server: a server started again in the same JVM gets a new one. */
    public static synchronized CMILib getInstance() {
	if (instance == null || instance.server != Bukkit.getServer()) {
	    instance = new CMILib();
	    instance.server = Bukkit.getServer();
	}
	return instance;
    }

    public Logger getLogger() {
	return logger;
    }

    public synchronized ReflectionManager getReflectionManager() {
	if (reflectionManager == null)
	    reflectionManager = new ReflectionManager();
	return reflectionManager;
    }

    public synchronized GUIManager getGUIManager() {
	if (guiManager == null)
	    guiManager = new GUIManager();
	return guiManager;
    }

    private net.Quarilor.CMILib.Skins.SkinManager skinManager;

    public synchronized net.Quarilor.CMILib.Skins.SkinManager getSkinManager() {
	if (skinManager == null)
	    skinManager = new net.Quarilor.CMILib.Skins.SkinManager();
	return skinManager;
    }

    private ConfigManager configManager;

    /** The library's own settings, read on first use. */
    public synchronized ConfigManager getConfigManager() {
	if (configManager == null)
	    configManager = new ConfigManager(getDataFolder());
	return configManager;
    }

    public synchronized ItemManager getItemManager() {
	if (itemManager == null)
	    itemManager = new ItemManager();
	return itemManager;
    }

    /** The library's own texts (plugins/CMILib/Translations/Locale_EN.yml), loaded on first use. */
    public synchronized LanguageManager getLM() {
	if (languageManager == null) {
	    languageManager = new LanguageManager();
	    languageManager.load();
	}
	return languageManager;
    }

    /**
     * The plug-in the library works for: the first enabled plug-in on the server (the one using the library), or
     * null before any plug-in is enabled.
     */
    public Plugin getPlugin() {
	if (Bukkit.getServer() == null)
	    return null;
	for (Plugin one : Bukkit.getPluginManager().getPlugins()) {
	    if (one.isEnabled())
		return one;
	}
	Plugin[] all = Bukkit.getPluginManager().getPlugins();
	return all.length > 0 ? all[0] : null;
    }

    /** The plug-in whose class loader loaded the given class, or null. */
    public Plugin getPluginOf(Class<?> clazz) {
	if (clazz == null || Bukkit.getServer() == null)
	    return null;
	for (Plugin one : Bukkit.getPluginManager().getPlugins()) {
	    if (one.getClass().getClassLoader() == clazz.getClassLoader())
		return one;
	}
	return null;
    }

    /** The data folder of the plug-in that owns the class; the library's folder when no plug-in owns it. */
    public File getDataFolderOf(Class<?> clazz) {
	Plugin plugin = getPluginOf(clazz);
	if (plugin == null)
	    plugin = getPlugin();
	return plugin != null ? plugin.getDataFolder() : getDataFolder();
    }

    /** plugins/CMILib: where the library keeps its own files. */
    public File getDataFolder() {
	return new File(getPluginsFolder(), "CMILib");
    }

    private File getPluginsFolder() {
	Plugin plugin = getPlugin();
	if (plugin != null && plugin.getDataFolder().getParentFile() != null)
	    return plugin.getDataFolder().getParentFile();
	return new File("plugins");
    }
}
