// Stand-in for the game server API (org.bukkit.entity): a hoglin.
package org.bukkit.entity;

public interface Hoglin extends Animals {
}
