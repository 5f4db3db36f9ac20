// Stand-in for the game server API (org.bukkit.entity): a leash knot.
package org.bukkit.entity;

public interface LeashHitch extends Hanging {
}
