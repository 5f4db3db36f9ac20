// Stand-in for the game server API (org.bukkit.entity): a cat.
package org.bukkit.entity;

public interface Cat extends Tameable, Sittable {
}
