// Stand-in for the game server API (org.bukkit.block): a shulker box.
package org.bukkit.block;

import org.bukkit.DyeColor;

public interface ShulkerBox extends Container {
    /** The colour, or null for the plain box. */
    DyeColor getColor();
}
