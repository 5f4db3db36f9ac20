package com.Quarilor.CMI.Modules.Vanish;

/**
 * The value a player has for one vanish action: on/off or a number.
 */
public abstract class VanishActionState {

    /**
     * Whether the action is in force (a number counts when above 0).
     */
    public abstract boolean is();
}
