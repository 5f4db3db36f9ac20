// Stand-in for the game server API (org.bukkit.entity): a parrot.
package org.bukkit.entity;

public interface Parrot extends Tameable, Sittable {
}
