// Stand-in for the game server API (org.bukkit.entity): a shulker.
package org.bukkit.entity;

public interface Shulker extends Golem {
}
