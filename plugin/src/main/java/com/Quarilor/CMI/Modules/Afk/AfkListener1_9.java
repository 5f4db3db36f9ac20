/*
 * Stops harmful lingering-potion clouds from touching AFK players while the AFK manager's damage
 * prevention is on. It does this by removing AFK players from the cloud's affected entities at
 * LOWEST priority, so later listeners already see the reduced set.
 */
package com.Quarilor.CMI.Modules.Afk;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.PlayerCombat.PlayerCombatListener;

import java.util.Iterator;

import net.Quarilor.CMILib.Version.Version;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.LingeringPotionSplashEvent;

public class AfkListener1_9 implements Listener {
    private CMI plugin;

    public AfkListener1_9(CMI plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onLingeringSplashPotion(LingeringPotionSplashEvent event) {
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onLingeringEffectApply(AreaEffectCloudApplyEvent event) {
	// Returning early when prevention is off or nobody is AFK skips the per-entity user lookups.
	if (!plugin.getAfkManager().isPreventDamage() || plugin.getAfkManager().getAfkPlayers().isEmpty())
	    return;

	// Clouds are left untouched on 1.12_R1 and older servers.
	if (Version.isCurrentEqualOrLower(Version.v1_12_R1))
	    return;

	boolean harm = false;
	try {
	    // The lowercased base potion type name is matched against harmfulList, and any exception
	    // leaves the cloud unchanged.
	    harm = PlayerCombatListener.harmfulList.contains(event.getEntity().getBasePotionType().toString().toLowerCase());
	} catch (Exception e) {
	    return;
	}
	if (!harm)
	    return;

	// Harmful clouds skip afk players
	Iterator<LivingEntity> it = event.getAffectedEntities().iterator();
	while (it.hasNext()) {
	    LivingEntity one = it.next();
	    if (!(one instanceof Player))
		continue;
	    CMIUser us = CMIUser.getUser((Player) one);
	    if (!us.isAfk())
		continue;
	    // Removing through the iterator edits the event's affected collection, so only AFK players
	    // lose the effect.
	    it.remove();
	}
    }

}
