// Stand-in for the game server API (org.bukkit): when a plug-in is enabled (before or after the worlds).
package org.bukkit.plugin;

public enum PluginLoadOrder {
    STARTUP, POSTWORLD
}
