// Replacement of the maker's library: the plug-in CMILib it stands as on the server (described by the plugin.yml beside it).
package net.Quarilor.CMILib;

import org.bukkit.plugin.java.JavaPlugin;

/** The library as a server holds it, so that its users find it by name and version; its work is done by {@link CMILib}. */
public class CMILibPlugin extends JavaPlugin {
}
