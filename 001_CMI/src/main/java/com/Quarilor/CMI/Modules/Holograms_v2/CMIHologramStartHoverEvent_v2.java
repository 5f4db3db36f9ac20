/*
 * Event carrying a player, the hologram they started hovering over and the plane intersection
 * point where the hover landed; both values are fixed in the constructor and only read afterwards.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.events.CMIPlayerEvent;

import org.bukkit.entity.Player;

public final class CMIHologramStartHoverEvent_v2 extends CMIPlayerEvent {

    private CMIHologram_v2 hologram;
    private CMIPlaneIntersection_v2 pos;

    public CMIHologramStartHoverEvent_v2(Player who, CMIHologram_v2 hologram, CMIPlaneIntersection_v2 pos) {
        super(who, true);
        this.hologram = hologram;
        this.pos = pos;
    }

    public CMIHologram_v2 getHologram() {
        return hologram;
    }

    public CMIPlaneIntersection_v2 getPos() {
        return pos;
    }

}
