/*
 * Mutable holder for a fake entity tied to one player: a numeric id, that player's UUID, a
 * location, and three untyped object slots. Each setter returns this so calls can be chained.
 */
package com.Quarilor.CMI.Modules.Holograms;

import java.util.UUID;

import org.bukkit.Location;

public class FakeEntityInfo {

    private int id = -1;
    private UUID playerUUID;
    private Object entity;
    private Object object;
    private Object objectSecond;
    private Location location;

    /**
     * The no-arg constructor sets id to 0, overriding the -1 initializer, and leaves the player
     * UUID and location null.
     */
    public FakeEntityInfo() {
	this(0, null, null);
    }

    public FakeEntityInfo(int id, UUID playerUUID, Location location) {
	super();
	this.id = id;
	this.playerUUID = playerUUID;
	this.location = location;
    }

    public int getId() {
	return id;
    }

    public FakeEntityInfo setId(int id) {
	this.id = id;
	return this;
    }

    public UUID getPlayerUUID() {
	return playerUUID;
    }

    public Object getEntity() {
	return entity;
    }

    public FakeEntityInfo setEntity(Object entity) {
	this.entity = entity;
	return this;
    }

    public Object getObject() {
	return object;
    }

    public FakeEntityInfo setObject(Object object) {
	this.object = object;
	return this;
    }

    public Object getObjectSecond() {
	return objectSecond;
    }

    public FakeEntityInfo setObjectSecond(Object object) {
	this.objectSecond = object;
	return this;
    }

    public Location getLocation() {
	return location;
    }

    public FakeEntityInfo setLocation(Location location) {
	this.location = location;
	return this;
    }

}
