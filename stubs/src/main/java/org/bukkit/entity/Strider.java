// Stand-in for the game server API (org.bukkit.entity): a strider.
package org.bukkit.entity;

public interface Strider extends Animals {
}
