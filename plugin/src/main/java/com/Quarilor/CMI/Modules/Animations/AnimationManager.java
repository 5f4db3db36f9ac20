package com.Quarilor.CMI.Modules.Animations;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;

/**
 * Sitting: a sitting player rides an invisible armor stand (the seat) placed on a chair block
 * (stairs or slab) or where the player is. Standing up removes the seat. A persistent seat only
 * lets the player get up through the sit command or by leaving. Settings come from
 * Settings/Animations.yml (written with its defaults when missing).
 */
public class AnimationManager {

    private CMI plugin;
    private int chairRange = 3;

    private static class Seat {
	private final ArmorStand stand;
	private final Block block;
	private final boolean persistent;

	private Seat(ArmorStand stand, Block block, boolean persistent) {
	    this.stand = stand;
	    this.block = block;
	    this.persistent = persistent;
	}
    }

    private final Map<UUID, Seat> seats = new ConcurrentHashMap<UUID, Seat>();
    /** Rider to the entity ridden through the ride command. */
    private final Map<UUID, UUID> riders = new ConcurrentHashMap<UUID, UUID>();

    public AnimationManager(CMI plugin) {
	this.plugin = plugin;
	loadConfig();
    }

    public void loadConfig() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "Animations.yml"));
	c.addComment("Chairs.Range", "How far (blocks) a player can look at stairs or a slab to sit on it");
	chairRange = c.get("Chairs.Range", 3);
	c.save();
    }

    public int getChairRange() {
	return chairRange;
    }

    /**
     * Stairs and slabs can be sat on.
     */
    public boolean isValidChairBlock(Block block) {
	if (block == null || block.getType() == null)
	    return false;
	String name = block.getType().name();
	return name.endsWith("_STAIRS") || name.endsWith("_SLAB");
    }

    public boolean isSitting(Player player) {
	return player != null && seats.containsKey(player.getUniqueId());
    }

    /**
     * Whether the player rides something other than a seat.
     */
    public boolean isRiding(UUID uuid) {
	Player player = plugin.getServer().getPlayer(uuid);
	return player != null && player.getVehicle() != null && !seats.containsKey(uuid);
    }

    public boolean isPersistent(Player player) {
	Seat seat = seats.get(player.getUniqueId());
	return seat != null && seat.persistent;
    }

    public boolean isSomeOneSittingHere(Block block) {
	for (Seat one : seats.values()) {
	    if (one.block != null && one.block.getLocation().equals(block.getLocation()))
		return true;
	}
	return false;
    }

    public boolean isSittingOn(Player player, Block block) {
	Seat seat = seats.get(player.getUniqueId());
	return seat != null && seat.block != null && seat.block.getLocation().equals(block.getLocation());
    }

    /**
     * Whether the entity is somebody's seat.
     */
    public boolean isSeat(Entity entity) {
	for (Seat one : seats.values()) {
	    if (one.stand.equals(entity))
		return true;
	}
	return false;
    }

    /**
     * Sits the player down where given.
     */
    public void sit(Player player, Location loc, boolean persistent) {
	sit(player, loc.clone(), null, persistent);
    }

    /**
     * Sits the player on the chair block, in its middle.
     */
    public void sit(Player player, Block block, boolean persistent) {
	Location loc = block.getLocation().clone().add(0.5, 0.5, 0.5);
	loc.setYaw(player.getLocation().getYaw());
	sit(player, loc, block, persistent);
    }

    private void sit(Player player, Location loc, Block block, boolean persistent) {
	removePlayerFromChair(player, false);
	ArmorStand stand = (ArmorStand) loc.getWorld().spawnEntity(loc, EntityType.ARMOR_STAND);
	stand.setVisible(false);
	stand.setGravity(false);
	stand.setInvulnerable(true);
	stand.setMarker(true);
	stand.addPassenger(player);
	seats.put(player.getUniqueId(), new Seat(stand, block, persistent));
    }

    /**
     * Notes that the rider rides the entity (through the ride command).
     */
    public void addRiding(Player rider, Entity vehicle) {
	if (rider != null && vehicle != null)
	    riders.put(rider.getUniqueId(), vehicle.getUniqueId());
    }

    /**
     * Dismounts every entity riding the player; a helper slime put between them by the ride
     * command is removed. Completes with the entities shaken off (the riders, not the slimes).
     *
     * @param name the name the player was given by, as typed
     */
    public CompletableFuture<List<Entity>> removePassengers(Player player, String name) {
	List<Entity> removed = new ArrayList<Entity>();
	if (player == null)
	    return CompletableFuture.completedFuture(removed);
	for (Entity one : new ArrayList<Entity>(player.getPassengers())) {
	    player.removePassenger(one);
	    if (one instanceof Slime && "CMIFakeSlime".equalsIgnoreCase(one.getCustomName())) {
		for (Entity rider : new ArrayList<Entity>(one.getPassengers())) {
		    one.removePassenger(rider);
		    riders.remove(rider.getUniqueId());
		    removed.add(rider);
		}
		one.remove();
		continue;
	    }
	    riders.remove(one.getUniqueId());
	    removed.add(one);
	}
	return CompletableFuture.completedFuture(removed);
    }

    /**
     * Stands the player up (telling the player so) and removes the seat.
     */
    public void removePlayerFromChair(Player player) {
	removePlayerFromChair(player, true);
    }

    public void removePlayerFromChair(Player player, boolean inform) {
	if (player == null)
	    return;
	Seat seat = seats.remove(player.getUniqueId());
	if (seat == null)
	    return;
	seat.stand.removePassenger(player);
	Location loc = seat.stand.getLocation().clone().add(0, seat.block == null ? 0 : 0.5, 0);
	seat.stand.remove();
	if (player.isOnline()) {
	    loc.setYaw(player.getLocation().getYaw());
	    loc.setPitch(player.getLocation().getPitch());
	    player.teleport(loc);
	    if (inform)
		CMILC.info("sit", player, "onStandUp");
	}
    }
}
