// Stand-in for the game server API (org.bukkit.block.sign): the two faces of a sign.
package org.bukkit.block.sign;

public enum Side {
    FRONT,
    BACK
}
