package com.Quarilor.CMI.Containers;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * The sounds played on plug-in events, each a game sound with volume and pitch.
 */
public enum CMISoundPreset {
    TeleportSpawn(Sound.ENTITY_ENDERMAN_TELEPORT, 1F, 1F), TeleportHome(Sound.ENTITY_ENDERMAN_TELEPORT, 1F, 1F), TeleportWarp(Sound.ENTITY_ENDERMAN_TELEPORT, 1F, 1F),
    TeleportFail(Sound.ENTITY_VILLAGER_NO, 1F, 1F), TpaRequest(Sound.BLOCK_NOTE_BLOCK_PLING, 1F, 1.5F);

    private final Sound sound;
    private final float volume;
    private final float pitch;

    CMISoundPreset(Sound sound, float volume, float pitch) {
	this.sound = sound;
	this.volume = volume;
	this.pitch = pitch;
    }

    /**
     * Plays the sound at the place, for everybody near.
     */
    public void play(Location loc) {
	if (loc == null || loc.getWorld() == null)
	    return;
	loc.getWorld().playSound(loc, sound, volume, pitch);
    }

    /**
     * Plays the sound to this player only.
     */
    public void play(Player player) {
	if (player == null || !player.isOnline())
	    return;
	player.playSound(player.getLocation(), sound, volume, pitch);
    }

    /**
     * Plays the sound to this player only, at the place (where the player arrived, for example).
     */
    public void play(Player player, Location loc) {
	if (player == null || !player.isOnline())
	    return;
	player.playSound(loc == null ? player.getLocation() : loc, sound, volume, pitch);
    }
}
