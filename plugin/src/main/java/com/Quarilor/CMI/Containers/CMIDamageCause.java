package com.Quarilor.CMI.Containers;

import org.bukkit.event.entity.EntityDamageEvent.DamageCause;

/**
 * Damage causes by the names players type, each tied to the server's cause of that name.
 */
public enum CMIDamageCause {
    BLOCK_EXPLOSION, CONTACT, CRAMMING, CUSTOM, DRAGON_BREATH, DROWNING, DRYOUT, ENTITY_ATTACK, ENTITY_EXPLOSION, ENTITY_SWEEP_ATTACK, FALL,
    FALLING_BLOCK, FIRE, FIRE_TICK, FLY_INTO_WALL, FREEZE, HOT_FLOOR, KILL, LAVA, LIGHTNING, MAGIC, MELTING, POISON, PROJECTILE, SONIC_BOOM,
    STARVATION, SUFFOCATION, SUICIDE, THORNS, VOID, WITHER, WORLD_BORDER;

    private DamageCause cause;
    private boolean looked = false;

    /**
     * The server's damage cause, or null when this server has none of that name.
     */
    public DamageCause getCause() {
	if (!looked) {
	    looked = true;
	    try {
		cause = DamageCause.valueOf(name());
	    } catch (Throwable e) {
		cause = null;
	    }
	}
	return cause;
    }

    /**
     * The cause of this name (case and underscores ignored), or null.
     */
    public static CMIDamageCause getByName(String name) {
	if (name == null)
	    return null;
	String n = name.replace("_", "").replace("-", "");
	for (CMIDamageCause one : values()) {
	    if (one.name().replace("_", "").equalsIgnoreCase(n))
		return one;
	}
	return null;
    }
}
