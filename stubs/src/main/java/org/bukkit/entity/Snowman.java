// Stand-in for the game server API (org.bukkit.entity): a snow golem.
package org.bukkit.entity;

public interface Snowman extends Golem {
}
