// Stand-in for the game server API (org.bukkit.inventory.meta): armour with an optional trim.
package org.bukkit.inventory.meta;

import org.bukkit.inventory.meta.trim.ArmorTrim;

public interface ArmorMeta extends ItemMeta {
    boolean hasTrim();

    void setTrim(ArmorTrim trim);

    ArmorTrim getTrim();

    @Override
    ArmorMeta clone();
}
