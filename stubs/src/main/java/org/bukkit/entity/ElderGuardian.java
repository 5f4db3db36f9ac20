// Stand-in for the game server API (org.bukkit.entity): an elder guardian.
package org.bukkit.entity;

public interface ElderGuardian extends Guardian {
}
