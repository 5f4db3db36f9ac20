// Stand-in for the game server API (org.bukkit.entity): a trader llama.
package org.bukkit.entity;

public interface TraderLlama extends Llama {
}
