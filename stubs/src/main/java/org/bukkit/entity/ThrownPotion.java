// Stand-in for the game server API (org.bukkit.entity): a thrown splash or lingering potion.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public interface ThrownPotion extends ThrowableProjectile {
    Collection<PotionEffect> getEffects();

    ItemStack getItem();
}
