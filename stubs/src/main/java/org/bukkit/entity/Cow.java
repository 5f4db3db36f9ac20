// Stand-in for the game server API (org.bukkit.entity): a cow.
package org.bukkit.entity;

public interface Cow extends Animals {
}
