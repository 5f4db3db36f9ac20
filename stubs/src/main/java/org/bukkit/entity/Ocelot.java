// Stand-in for the game server API (org.bukkit.entity): an ocelot.
package org.bukkit.entity;

public interface Ocelot extends Animals {
    @Deprecated
    Type getCatType();

    @Deprecated
    enum Type {
        WILD_OCELOT,
        BLACK_CAT,
        RED_CAT,
        SIAMESE_CAT
    }
}
