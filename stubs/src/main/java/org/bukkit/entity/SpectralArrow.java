// Stand-in for the game server API (org.bukkit.entity): spectral arrow.
package org.bukkit.entity;

public interface SpectralArrow extends AbstractArrow {
}
