package com.Quarilor.CMI.Modules.Totems;

import com.Quarilor.CMI.CMI;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cool downs of the totem of undying: after one saved a player, another can't for a while.
 */
public class TotemManager {

    private final CMI plugin;
    /** Until when each player's totem cool down lasts. */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    /** Seconds of each effect a totem revive gives (the game's own totem: 40, 5 and 45). */
    private int fireResistanceDuration = 40;
    private int absorbtionDuration = 5;
    private int regenerationDuration = 45;

    public TotemManager(CMI plugin) {
        this.plugin = plugin;
    }

    public int getFireResistanceDuration() {
        return fireResistanceDuration;
    }

    public int getAbsorbtionDuration() {
        return absorbtionDuration;
    }

    public int getRegenerationDuration() {
        return regenerationDuration;
    }

    /**
     * Drops the cool downs that are over (run every second).
     */
    public void checkAllForTotemCd() {
        long now = System.currentTimeMillis();
        cooldowns.entrySet().removeIf(one -> one.getValue() <= now);
    }
}
