// Stand-in for the game server API (org.bukkit.entity): a cave spider.
package org.bukkit.entity;

public interface CaveSpider extends Spider {
}
