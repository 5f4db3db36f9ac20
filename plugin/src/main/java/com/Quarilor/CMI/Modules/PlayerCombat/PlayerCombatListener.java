package com.Quarilor.CMI.Modules.PlayerCombat;

import java.util.Arrays;
import java.util.List;

/**
 * Player combat rules: which potion types harm whoever they touch.
 */
public class PlayerCombatListener {

    /** The harmful potion types, in lower case as the server names them. */
    public static final List<String> harmfulList = Arrays.asList("harming", "strong_harming", "poison", "long_poison", "strong_poison", "slowness",
	"long_slowness", "strong_slowness", "weakness", "long_weakness", "turtle_master", "long_turtle_master", "strong_turtle_master", "infested",
	"oozing", "weaving", "wind_charged");

    private PlayerCombatListener() {
    }
}
