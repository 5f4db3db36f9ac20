// Stand-in for the game server API (org.bukkit.entity): a llama.
package org.bukkit.entity;

public interface Llama extends AbstractHorse {
}
