// Stand-in for the game server API (org.bukkit.entity): a ravager.
package org.bukkit.entity;

public interface Ravager extends Monster {
}
