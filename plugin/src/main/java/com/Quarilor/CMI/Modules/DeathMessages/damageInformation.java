package com.Quarilor.CMI.Modules.DeathMessages;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;

/**
 * One hit a player took, as kept in the user's damage history: its cause, when, how much, and the
 * entity, its held item or the block it came from.
 */
public class damageInformation {

    private DamageCause cause;
    private long time;
    private double damage;
    private Entity ent;
    private ItemStack item;
    private Block block;

    public DamageCause getCause() {
	return cause;
    }

    public void setCause(DamageCause cause) {
	this.cause = cause;
    }

    /** Marks the hit as taken now. */
    public void setTime() {
	this.time = System.currentTimeMillis();
    }

    public void setDamage(double damage) {
	this.damage = damage;
    }

    public Entity getEnt() {
	return ent;
    }

    public void setEnt(Entity ent) {
	this.ent = ent;
    }

    public ItemStack getItem() {
	return item;
    }

    public void setItem(ItemStack item) {
	this.item = item;
    }

    public Block getBlock() {
	return block;
    }

    public void setBlock(Block block) {
	this.block = block;
    }
}
