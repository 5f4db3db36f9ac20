// Stand-in for the game server API (org.bukkit.entity): an item frame.
package org.bukkit.entity;

import org.bukkit.Rotation;
import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Hanging {
    ItemStack getItem();

    void setItem(ItemStack item);

    Rotation getRotation();

    void setRotation(Rotation rotation);

    boolean isVisible();

    void setVisible(boolean visible);

    boolean isFixed();

    void setFixed(boolean fixed);
}
