// Stand-in for the game server API (org.bukkit.entity): a glowing item frame.
package org.bukkit.entity;

public interface GlowItemFrame extends ItemFrame {
}
