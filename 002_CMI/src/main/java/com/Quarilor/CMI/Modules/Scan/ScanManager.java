package com.Quarilor.CMI.Modules.Scan;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.Quarilor.CMI.CMI;

import org.bukkit.entity.Player;

/**
 * Keeps, per player, which place of the scan results the player looked at last (opened its chest or
 * entity inventory from the results).
 */
public class ScanManager {

    private final Map<UUID, Integer> checkedPlaces = new ConcurrentHashMap<UUID, Integer>();

    public ScanManager(CMI plugin) {
    }

    /** Notes the place (its number in the results) the player looked at. */
    public void setCheckedPlace(Player player, int place) {
	checkedPlaces.put(player.getUniqueId(), place);
    }
}
