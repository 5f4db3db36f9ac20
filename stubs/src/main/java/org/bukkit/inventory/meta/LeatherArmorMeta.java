// Stand-in for the game server API (org.bukkit.inventory.meta): dyed leather armour.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface LeatherArmorMeta extends ItemMeta {
    /** The dye colour; the game's default leather colour when not dyed. */
    Color getColor();

    void setColor(Color color);

    @Override
    LeatherArmorMeta clone();
}
