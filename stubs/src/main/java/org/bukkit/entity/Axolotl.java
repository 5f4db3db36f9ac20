// Stand-in for the game server API (org.bukkit.entity): an axolotl.
package org.bukkit.entity;

public interface Axolotl extends Animals {
}
