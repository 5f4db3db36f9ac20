// Stand-in for the game server API (org.bukkit.entity): a mob that grows from baby to adult.
package org.bukkit.entity;

public interface Ageable extends Creature {
    int getAge();

    void setAge(int age);

    /** A baby has a negative age (it grows up as the age counts up to 0). */
    default void setBaby() {
        if (isAdult())
            setAge(-24000);
    }

    default void setAdult() {
        if (!isAdult())
            setAge(0);
    }

    default boolean isAdult() {
        return getAge() >= 0;
    }
}
