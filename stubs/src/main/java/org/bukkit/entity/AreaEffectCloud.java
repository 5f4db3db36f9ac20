// Stand-in for the game server API (org.bukkit.entity): a lingering potion's cloud.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

public interface AreaEffectCloud extends Entity {
    List<PotionEffect> getCustomEffects();

    float getRadius();

    int getDuration();
    PotionType getBasePotionType();

}
