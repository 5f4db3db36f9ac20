// Stand-in for the game server API (org.bukkit): whether ray traces stop at fluids.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER,
    SOURCE_ONLY,
    ALWAYS
}
