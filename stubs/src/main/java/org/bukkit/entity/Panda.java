// Stand-in for the game server API (org.bukkit.entity): a panda.
package org.bukkit.entity;

public interface Panda extends Animals {
}
