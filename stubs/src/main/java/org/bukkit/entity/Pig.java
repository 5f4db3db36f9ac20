// Stand-in for the game server API (org.bukkit.entity): a pig.
package org.bukkit.entity;

public interface Pig extends Animals {
}
