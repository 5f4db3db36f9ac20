// Stand-in for the game server API (org.bukkit.entity): abstract wind charge.
package org.bukkit.entity;

public interface AbstractWindCharge extends Fireball {
}
