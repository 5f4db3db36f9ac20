// Stand-in for the game server API (org.bukkit.entity): a minecart.
package org.bukkit.entity;

public interface Minecart extends Vehicle {
}
