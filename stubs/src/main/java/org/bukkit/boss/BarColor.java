// Stand-in for the game server API (org.bukkit.boss): boss bar colours.
package org.bukkit.boss;

public enum BarColor {
    PINK,
    BLUE,
    RED,
    GREEN,
    YELLOW,
    PURPLE,
    WHITE
}
