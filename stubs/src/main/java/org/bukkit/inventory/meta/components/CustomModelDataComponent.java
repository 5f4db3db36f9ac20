// Stand-in for the game server API (org.bukkit.inventory.meta.components): the lists an item model reads (custom model data).
package org.bukkit.inventory.meta.components;

import java.util.List;

import org.bukkit.Color;

public interface CustomModelDataComponent {
    List<Float> getFloats();

    void setFloats(List<Float> floats);

    List<Boolean> getFlags();

    void setFlags(List<Boolean> flags);

    List<String> getStrings();

    void setStrings(List<String> strings);

    List<Color> getColors();

    void setColors(List<Color> colors);
}
