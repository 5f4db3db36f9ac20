package com.Quarilor.CMI.Modules.Holograms;

/**
 * One hologram line shown to a player as a packet-only entity: the id the client knows it by, the
 * server-side entity object used to fill the packets, and what kind of line it is.
 */
public class CMIDataWatcher {

    private final int id;
    private final Object stand;
    private final CMIHoloLineType type;

    public CMIDataWatcher(int id, Object stand, CMIHoloLineType type) {
        this.id = id;
        this.stand = stand;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public Object getStand() {
        return stand;
    }

    public CMIHoloLineType getType() {
        return type;
    }

}
