// Stand-in for the game server API (org.bukkit.entity): an invisible box entity that players can click.
package org.bukkit.entity;

public interface Interaction extends Entity {
}
