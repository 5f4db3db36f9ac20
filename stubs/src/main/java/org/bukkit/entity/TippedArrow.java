// Stand-in for the game server API (org.bukkit.entity): tipped arrow.
package org.bukkit.entity;

@Deprecated
public interface TippedArrow extends Arrow {
}
