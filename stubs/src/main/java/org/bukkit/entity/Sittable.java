// Stand-in for the game server API (org.bukkit.entity): a mob that can sit.
package org.bukkit.entity;

public interface Sittable {
    boolean isSitting();

    void setSitting(boolean sitting);
}
