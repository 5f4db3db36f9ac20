// Stand-in for the game server API (org.bukkit): the weather a player sees.
package org.bukkit;

public enum WeatherType {
    DOWNFALL,
    CLEAR
}
