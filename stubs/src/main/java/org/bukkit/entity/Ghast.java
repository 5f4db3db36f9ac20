// Stand-in for the game server API (org.bukkit.entity): a ghast.
package org.bukkit.entity;

public interface Ghast extends Mob {
}
