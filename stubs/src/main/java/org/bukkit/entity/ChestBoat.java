// Stand-in for the game server API (org.bukkit.entity): a boat with a chest.
package org.bukkit.entity;

public interface ChestBoat extends Boat {
}
