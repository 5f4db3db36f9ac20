// Stand-in for the game server API (org.bukkit): something with a namespaced key.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
