// Stand-in for the game server API (org.bukkit.entity): a mule.
package org.bukkit.entity;

public interface Mule extends AbstractHorse {
}
