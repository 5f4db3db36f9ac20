// Stand-in for the game server API (org.bukkit.entity): wind charge.
package org.bukkit.entity;

public interface WindCharge extends AbstractWindCharge {
}
