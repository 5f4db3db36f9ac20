// Stand-in for the game server API (org.bukkit.entity): a vex.
package org.bukkit.entity;

public interface Vex extends Monster {
}
