// Stand-in for the game server API (org.bukkit.entity): a glow squid.
package org.bukkit.entity;

public interface GlowSquid extends Squid {
}
