// Stand-in for the game server API (org.bukkit.persistence): creates nested data containers.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
    PersistentDataContainer newPersistentDataContainer();
}
