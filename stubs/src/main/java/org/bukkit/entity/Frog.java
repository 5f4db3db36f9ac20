// Stand-in for the game server API (org.bukkit.entity): a frog.
package org.bukkit.entity;

public interface Frog extends Animals {
}
