package com.Quarilor.CMI.Containers;

import org.bukkit.potion.PotionEffectType;

/**
 * Finds potion effect types by the names players type.
 */
public class CMIPotionEffect {

    /**
     * The effect type of this name: its game key (speed, jump_boost …) or its older name (SPEED,
     * JUMP …), case and underscores ignored; null when none fits.
     */
    public static PotionEffectType get(String name) {
	if (name == null)
	    return null;
	String n = clean(name.contains(":") ? name.substring(name.indexOf(':') + 1) : name);
	for (PotionEffectType one : PotionEffectType.values()) {
	    if (one == null)
		continue;
	    if (one.getKey() != null && clean(one.getKey().getKey()).equals(n))
		return one;
	    if (one.getName() != null && clean(one.getName()).equals(n))
		return one;
	}
	return null;
    }

    private static String clean(String text) {
	return text.toLowerCase().replace("_", "").replace(" ", "");
    }
}
