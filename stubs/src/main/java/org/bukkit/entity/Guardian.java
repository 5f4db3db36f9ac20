// Stand-in for the game server API (org.bukkit.entity): a guardian.
package org.bukkit.entity;

public interface Guardian extends Monster {
}
