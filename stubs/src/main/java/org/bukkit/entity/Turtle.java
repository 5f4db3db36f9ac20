// Stand-in for the game server API (org.bukkit.entity): a turtle.
package org.bukkit.entity;

public interface Turtle extends Animals {
}
