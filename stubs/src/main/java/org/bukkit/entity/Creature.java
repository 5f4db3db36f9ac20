// Stand-in for the game server API (org.bukkit.entity): a creature (mobs that move on their own).
package org.bukkit.entity;

public interface Creature extends Mob {
}
