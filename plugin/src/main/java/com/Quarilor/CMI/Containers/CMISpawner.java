package com.Quarilor.CMI.Containers;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;

/**
 * A mob spawner block's values, read when made; changes are written to the block by update().
 * On a block that is no spawner the getters give 0 (null type) and the setters change nothing.
 */
public class CMISpawner {
    private final CreatureSpawner state;

    public CMISpawner(Block block) {
	BlockState s = block == null ? null : block.getState();
	this.state = s instanceof CreatureSpawner ? (CreatureSpawner) s : null;
    }

    public EntityType getSpawnedType() {
	return state == null ? null : state.getSpawnedType();
    }

    /** Ticks until the next spawn. */
    public int getDelay() {
	return state == null ? 0 : state.getDelay();
    }

    public void setDelay(int delay) {
	if (state != null)
	    state.setDelay(delay);
    }

    public int getMinSpawnDelay() {
	return state == null ? 0 : state.getMinSpawnDelay();
    }

    public void setMinSpawnDelay(int delay) {
	if (state != null)
	    state.setMinSpawnDelay(delay);
    }

    public int getMaxSpawnDelay() {
	return state == null ? 0 : state.getMaxSpawnDelay();
    }

    public void setMaxSpawnDelay(int delay) {
	if (state != null)
	    state.setMaxSpawnDelay(delay);
    }

    public int getMaxNearbyEntities() {
	return state == null ? 0 : state.getMaxNearbyEntities();
    }

    public void setMaxNearbyEntities(int count) {
	if (state != null)
	    state.setMaxNearbyEntities(count);
    }

    public int getRequiredPlayerRange() {
	return state == null ? 0 : state.getRequiredPlayerRange();
    }

    public void setRequiredPlayerRange(int range) {
	if (state != null)
	    state.setRequiredPlayerRange(range);
    }

    public int getSpawnCount() {
	return state == null ? 0 : state.getSpawnCount();
    }

    public void setSpawnCount(int count) {
	if (state != null)
	    state.setSpawnCount(count);
    }

    public int getSpawnRange() {
	return state == null ? 0 : state.getSpawnRange();
    }

    public void setSpawnRange(int range) {
	if (state != null)
	    state.setSpawnRange(range);
    }

    /** Writes the values to the block; false when the block is no longer a spawner. */
    public boolean update() {
	return state != null && state.update();
    }
}
