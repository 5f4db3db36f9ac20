// Stand-in for the game server API (org.bukkit.entity): an end crystal.
package org.bukkit.entity;

public interface EnderCrystal extends Entity {
}
