// Stand-in for the game server API (org.bukkit.entity): a donkey.
package org.bukkit.entity;

public interface Donkey extends AbstractHorse {
}
