// Stand-in for the game server API (org.bukkit.entity): a magma cube.
package org.bukkit.entity;

public interface MagmaCube extends Slime {
}
