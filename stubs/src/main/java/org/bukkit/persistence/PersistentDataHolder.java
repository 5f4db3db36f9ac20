// Stand-in for the game server API (org.bukkit.persistence): something that carries custom tagged data.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
