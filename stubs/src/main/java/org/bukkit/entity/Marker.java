// Stand-in for the game server API (org.bukkit.entity): a marker.
package org.bukkit.entity;

public interface Marker extends Entity {
}
