package com.Quarilor.CMI.Modules.Holograms;

import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMILocation;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

/**
 * A hologram: lines of text floating at a location, shown as invisible name-tagged armor stands,
 * the first line on top.
 */
public class CMIHologram {

    private final String name;
    private CMILocation location;
    private final List<String> lines = new ArrayList<String>();
    private final List<ArmorStand> stands = new ArrayList<ArmorStand>();

    public CMIHologram(String name, CMILocation location, List<String> lines) {
	this.name = name;
	this.location = location;
	this.lines.addAll(lines);
    }

    public String getName() {
	return name;
    }

    public CMILocation getLocation() {
	return location;
    }

    public List<String> getLines() {
	return lines;
    }

    /**
     * Spawns the line entities; nothing happens while the hologram's world is not loaded.
     */
    public void show(double spacing) {
	hide();
	if (location == null || location.getWorld() == null)
	    return;
	for (int i = 0; i < lines.size(); i++) {
	    Location loc = location.clone().add(0, -spacing * i, 0);
	    ArmorStand stand = (ArmorStand) loc.getWorld().spawnEntity(loc, EntityType.ARMOR_STAND);
	    stand.setVisible(false);
	    stand.setGravity(false);
	    stand.setInvulnerable(true);
	    stand.setMarker(true);
	    stand.setCustomName(CMIChatColor.translate(lines.get(i)));
	    stand.setCustomNameVisible(!lines.get(i).isEmpty());
	    stands.add(stand);
	}
    }

    /**
     * Removes the line entities.
     */
    public void hide() {
	for (ArmorStand one : stands)
	    one.remove();
	stands.clear();
    }
}
