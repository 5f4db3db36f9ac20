// Stand-in for the game server API (org.bukkit.entity): an iron golem.
package org.bukkit.entity;

public interface IronGolem extends Golem {
}
