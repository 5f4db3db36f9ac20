// Stand-in for the game server API (org.bukkit.entity): a wolf.
package org.bukkit.entity;

public interface Wolf extends Tameable, Sittable {
}
