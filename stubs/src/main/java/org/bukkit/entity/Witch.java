// Stand-in for the game server API (org.bukkit.entity): a witch.
package org.bukkit.entity;

public interface Witch extends Monster {
}
