package com.Quarilor.CMI.Modules.Particl;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A particle animation around a center point. */
public interface CMIPEAnimationInterface {

    void setCenter(Location center);

    /** Plays one round of the animation for the viewer. */
    void show(Player viewer);
}
