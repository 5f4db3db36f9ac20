// Stand-in for the game server API (org.bukkit.entity): a horse.
package org.bukkit.entity;

/**
 * Only colour, style and variant accessors; the library's Horse also has getInventory.
 */
public interface Horse extends AbstractHorse {
    Color getColor();

    void setColor(Color color);

    Style getStyle();

    void setStyle(Style style);

    @Deprecated
    Variant getVariant();

    @Deprecated
    void setVariant(Variant variant);

    enum Variant {
        HORSE,
        DONKEY,
        MULE,
        UNDEAD_HORSE,
        SKELETON_HORSE,
        LLAMA,
        CAMEL
    }

    enum Color {
        WHITE,
        CREAMY,
        CHESTNUT,
        BROWN,
        BLACK,
        GRAY,
        DARK_BROWN
    }

    enum Style {
        NONE,
        WHITE,
        WHITEFIELD,
        WHITE_DOTS,
        BLACK_DOTS
    }
}
