// Stand-in for the game server API (org.bukkit.entity): an illusioner.
package org.bukkit.entity;

public interface Illusioner extends Monster {
}
