/*
 * Holds a per-player record with an id, the player's UUID, a world and two untyped Object slots.
 * The setters return this so calls can be chained. The id's default of -1 is always replaced by
 * the constructor.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import java.util.UUID;

import org.bukkit.World;

public class FakeEntityInfo {

    private int id = -1;
    private UUID playerUUID;
    /**
     * Untyped so it can hold whatever entity object the caller stores; callers must cast it back
     * themselves.
     */
    private Object entity;
    private Object object;
    private World world;

    public FakeEntityInfo(int id, UUID playerUUID, World world) {
	this.id = id;
	this.playerUUID = playerUUID;
	this.world = world;
    }

    public int getId() {
	return id;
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

    public World getWorld() {
	return world;
    }

    public FakeEntityInfo setWorld(World world) {
	this.world = world;
	return this;
    }
}
