// Stand-in for the game server API (org.bukkit.entity): a vindicator.
package org.bukkit.entity;

public interface Vindicator extends Monster {
}
