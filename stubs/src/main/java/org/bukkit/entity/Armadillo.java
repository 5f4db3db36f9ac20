// Stand-in for the game server API (org.bukkit.entity): an armadillo.
package org.bukkit.entity;

public interface Armadillo extends Animals {
}
