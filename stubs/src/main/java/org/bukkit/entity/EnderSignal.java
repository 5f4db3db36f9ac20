// Stand-in for the game server API (org.bukkit.entity): a thrown eye of ender.
package org.bukkit.entity;

public interface EnderSignal extends Entity {
}
