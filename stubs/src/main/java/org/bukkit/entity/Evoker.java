// Stand-in for the game server API (org.bukkit.entity): an evoker.
package org.bukkit.entity;

public interface Evoker extends Monster {
}
