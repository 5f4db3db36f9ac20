// Stand-in for the game server API (org.bukkit): marks a class that holds @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
