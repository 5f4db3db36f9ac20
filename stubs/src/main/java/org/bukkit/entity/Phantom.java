// Stand-in for the game server API (org.bukkit.entity): a phantom.
package org.bukkit.entity;

public interface Phantom extends Mob {
}
