// Stand-in for the game server API (org.bukkit.entity): a sniffer.
package org.bukkit.entity;

public interface Sniffer extends Animals {
}
