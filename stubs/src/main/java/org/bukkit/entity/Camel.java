// Stand-in for the game server API (org.bukkit.entity): a camel.
package org.bukkit.entity;

public interface Camel extends AbstractHorse, Sittable {
}
