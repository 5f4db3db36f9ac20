// Stand-in for the game server API (org.bukkit.entity): an experience orb.
package org.bukkit.entity;

public interface ExperienceOrb extends Entity {
    int getExperience();

    void setExperience(int value);
}
