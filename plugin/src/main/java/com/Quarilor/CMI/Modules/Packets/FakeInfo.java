package com.Quarilor.CMI.Modules.Packets;

import org.bukkit.entity.Player;

/**
 * A packet-only entity shown to one player (such as an invisible click target): its id, the
 * server-side entity object, and the object a click on it stands for.
 */
public class FakeInfo {

    private int id;
    private Player player;
    private Object obj;
    private Object entity;

    public FakeInfo setId(int id) {
        this.id = id;
        return this;
    }

    public int getId() {
        return id;
    }

    public FakeInfo setPlayer(Player player) {
        this.player = player;
        return this;
    }

    public Player getPlayer() {
        return player;
    }

    public FakeInfo setObj(Object obj) {
        this.obj = obj;
        return this;
    }

    public Object getObj() {
        return obj;
    }

    public void setEntity(Object entity) {
        this.entity = entity;
    }

    public Object getEntity() {
        return entity;
    }
}
