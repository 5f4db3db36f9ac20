// Stand-in for the game server API (org.bukkit.entity): a spider.
package org.bukkit.entity;

public interface Spider extends Monster {
}
