// Stand-in for the game server API (org.bukkit.entity): a fox.
package org.bukkit.entity;

public interface Fox extends Animals, Sittable {
}
