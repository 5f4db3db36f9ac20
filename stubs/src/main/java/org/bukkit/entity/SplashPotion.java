// Stand-in for the game server API (org.bukkit.entity): splash potion.
package org.bukkit.entity;

public interface SplashPotion extends ThrownPotion {
}
