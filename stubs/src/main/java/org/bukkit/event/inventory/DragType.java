// Stand-in for the game server API (org.bukkit.event.inventory): how dragged items are spread.
package org.bukkit.event.inventory;

public enum DragType {
    SINGLE,
    EVEN
}
