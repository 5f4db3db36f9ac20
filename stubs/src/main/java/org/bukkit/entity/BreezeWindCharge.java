// Stand-in for the game server API (org.bukkit.entity): breeze wind charge.
package org.bukkit.entity;

public interface BreezeWindCharge extends AbstractWindCharge {
}
