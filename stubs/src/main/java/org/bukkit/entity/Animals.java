// Stand-in for the game server API (org.bukkit.entity): an animal.
package org.bukkit.entity;

public interface Animals extends Ageable {
}
