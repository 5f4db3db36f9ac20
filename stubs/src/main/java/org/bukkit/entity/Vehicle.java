// Stand-in for the game server API (org.bukkit.entity): an entity that can carry passengers.
package org.bukkit.entity;

public interface Vehicle extends Entity {
}
