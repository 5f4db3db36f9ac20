// Stand-in for the game server API (org.bukkit.entity): a mushroom cow.
package org.bukkit.entity;

public interface MushroomCow extends Cow {
}
