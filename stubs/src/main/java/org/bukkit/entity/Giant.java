// Stand-in for the game server API (org.bukkit.entity): a giant.
package org.bukkit.entity;

public interface Giant extends Monster {
}
