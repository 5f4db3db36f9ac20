// Stand-in for the game server API (org.bukkit.event.player): the arm swing animations.
package org.bukkit.event.player;

public enum PlayerAnimationType {
    ARM_SWING,
    OFF_ARM_SWING
}
