// Stand-in for the game server API (org.bukkit.boss): extra effects of a boss bar.
package org.bukkit.boss;

public enum BarFlag {
    DARKEN_SKY,
    PLAY_BOSS_MUSIC,
    CREATE_FOG
}
