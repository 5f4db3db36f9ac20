// Replacement of the maker's library: a game sound with its volume and pitch, read from text.
package net.Quarilor.CMILib.Sounds;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * A sound written as "name[:volume[:pitch]]". The name is the sound's constant ("ENTITY_PLAYER_LEVELUP") or its key
 * ("entity.player.levelup", "minecraft:" in front or not), case does not matter. getSound() is null when there is no
 * such sound.
 */
public class CMISound {

    private Sound sound = null;
    private String rawName;
    private float volume = 1F;
    private float pitch = 1F;

    public CMISound(String text) {
	if (text == null)
	    return;
	String t = text.trim();
	if (t.toLowerCase(Locale.ROOT).startsWith("minecraft:"))
	    t = t.substring("minecraft:".length());
	String[] split = t.split(":");
	rawName = split[0];
	try {
	    if (split.length > 1)
		volume = Float.parseFloat(split[1]);
	    if (split.length > 2)
		pitch = Float.parseFloat(split[2]);
	} catch (NumberFormatException e) {
	    return;
	}
	String name = rawName.replace('.', '_').replace('-', '_').toUpperCase(Locale.ROOT);
	try {
	    sound = Sound.valueOf(name);
	    rawName = sound.name();
	} catch (Throwable e) {
	    sound = null;
	}
    }

    public Sound getSound() {
	return sound;
    }

    /** The sound's constant name, e.g. "ENTITY_PLAYER_LEVELUP" (the text as given when there is no such sound). */
    public String getRawName() {
	return rawName;
    }

    public float getVolume() {
	return volume;
    }

    public CMISound setVolume(float volume) {
	this.volume = volume;
	return this;
    }

    public float getPitch() {
	return pitch;
    }

    public CMISound setPitch(float pitch) {
	this.pitch = pitch;
	return this;
    }

    /** Plays the sound to the player, where the player stands. */
    public void play(Player player) {
	if (player != null)
	    play(player, player.getLocation());
    }

    /** Plays the sound to the player only, at the location. */
    public void play(Player player, Location loc) {
	if (sound == null || player == null || loc == null)
	    return;
	player.playSound(loc, sound, volume, pitch);
    }

    /** Plays the sound in the world at the location, for everyone near. */
    public void play(Location loc) {
	if (sound == null || loc == null || loc.getWorld() == null)
	    return;
	loc.getWorld().playSound(loc, sound, volume, pitch);
    }
}
