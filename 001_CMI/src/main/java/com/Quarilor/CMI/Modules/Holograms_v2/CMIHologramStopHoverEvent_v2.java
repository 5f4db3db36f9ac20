/*
 * Event pairing a player with the hologram they stopped hovering over; unlike the start event it
 * carries no intersection position.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.events.CMIPlayerEvent;

import org.bukkit.entity.Player;

public final class CMIHologramStopHoverEvent_v2 extends CMIPlayerEvent {

    private CMIHologram_v2 hologram;

    public CMIHologramStopHoverEvent_v2(Player who, CMIHologram_v2 hologram) {
        super(who, true);
        this.hologram = hologram;
    }

    public CMIHologram_v2 getHologram() {
        return hologram;
    }

}
