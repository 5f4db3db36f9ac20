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

    /** Players who hid the totem cool down bar. */
    private final java.util.Set<UUID> hiddenBars = ConcurrentHashMap.newKeySet();

    /**
     * Drops the cool downs that are over and shows the time left of the others in a boss bar
     * (run every second).
     */
    public void checkAllForTotemCd() {
        long now = System.currentTimeMillis();
        cooldowns.entrySet().removeIf(one -> one.getValue() <= now);
        for (Map.Entry<UUID, Long> one : cooldowns.entrySet())
            if (!hiddenBars.contains(one.getKey()))
                showBar(one.getKey(), one.getValue() - now);
    }

    private void showBar(UUID uuid, long left) {
        com.Quarilor.CMI.Containers.CMIUser user = plugin.getPlayerManager().getUser(uuid);
        if (user == null || !user.isOnline())
            return;
        com.Quarilor.CMI.Modules.BossBar.BossBarInfo bar = new com.Quarilor.CMI.Modules.BossBar.BossBarInfo(user, "CMITotemCooldown");
        bar.setKeepForTicks(30);
        bar.setTitleOfBar("&eTotem cool down: &6" + (left / 1000L + 1) + "s");
        user.addBossBar(bar);
    }

    /**
     * Shows or hides the player's totem cool down bar; false when the player has no cool down
     * running.
     */
    public boolean toggleBar(org.bukkit.entity.Player player) {
        Long until = cooldowns.get(player.getUniqueId());
        if (until == null || until <= System.currentTimeMillis())
            return false;
        if (hiddenBars.remove(player.getUniqueId())) {
            showBar(player.getUniqueId(), until - System.currentTimeMillis());
            return true;
        }
        hiddenBars.add(player.getUniqueId());
        com.Quarilor.CMI.Containers.CMIUser user = plugin.getPlayerManager().getUser(player);
        if (user != null && user.getBossBar("CMITotemCooldown") != null)
            user.getBossBar("CMITotemCooldown").remove();
        return true;
    }
}
