package com.Quarilor.CMI.Modules.Teleportations;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * One pending teleport request: who offered it, to whom, of which kind, and (when the request
 * keeps the place it was made at) where the teleport goes.
 */
public class TpInfo {

    private final Player whoOffers;
    private final Player receiver;
    private final TeleportManager.TpAction action;
    private final Location loc;
    private final long time = System.currentTimeMillis();

    public TpInfo(Player whoOffers, Player receiver, TeleportManager.TpAction action, Location loc) {
        this.whoOffers = whoOffers;
        this.receiver = receiver;
        this.action = action;
        this.loc = loc;
    }

    public Player getWhoOffers() {
        return whoOffers;
    }

    public Player getReceiver() {
        return receiver;
    }

    public TeleportManager.TpAction getAction() {
        return action;
    }

    /**
     * The place fixed when the request was made, or null to use where the players are on accept.
     */
    public Location getLoc() {
        return loc;
    }

    public long getTime() {
        return time;
    }
}
