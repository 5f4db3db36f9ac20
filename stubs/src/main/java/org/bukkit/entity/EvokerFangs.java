// Stand-in for the game server API (org.bukkit.entity): evoker fangs.
package org.bukkit.entity;

public interface EvokerFangs extends Entity {
}
