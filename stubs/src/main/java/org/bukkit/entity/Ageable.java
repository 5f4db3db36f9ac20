// Stand-in for the game server API (org.bukkit.entity): a mob that grows from baby to adult.
package org.bukkit.entity;

public interface Ageable extends Creature {
    int getAge();

    void setAge(int age);

    void setBaby();

    void setAdult();

    boolean isAdult();
}
