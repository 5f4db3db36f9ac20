// Stand-in for the game server API (org.bukkit.entity): a warden.
package org.bukkit.entity;

public interface Warden extends Monster {
}
