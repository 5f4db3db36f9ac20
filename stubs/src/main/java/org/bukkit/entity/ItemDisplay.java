// Stand-in for the game server API (org.bukkit.entity): a display entity that shows an item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {
    ItemStack getItemStack();

    void setItemStack(ItemStack item);

    ItemDisplayTransform getItemDisplayTransform();

    void setItemDisplayTransform(ItemDisplayTransform display);

    /** How the item is posed, as in the game's item model contexts. */
    enum ItemDisplayTransform {
        NONE,
        THIRDPERSON_LEFTHAND,
        THIRDPERSON_RIGHTHAND,
        FIRSTPERSON_LEFTHAND,
        FIRSTPERSON_RIGHTHAND,
        HEAD,
        GUI,
        GROUND,
        FIXED
    }
}
