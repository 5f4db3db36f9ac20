// Stand-in for the game server API (org.bukkit.entity): lingering potion.
package org.bukkit.entity;

public interface LingeringPotion extends ThrownPotion {
}
