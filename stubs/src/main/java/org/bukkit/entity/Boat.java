// Stand-in for the game server API (org.bukkit.entity): a boat.
package org.bukkit.entity;

public interface Boat extends Vehicle {
}
