// Stand-in for the game server API (org.bukkit.entity): trident.
package org.bukkit.entity;

public interface Trident extends AbstractArrow {
}
