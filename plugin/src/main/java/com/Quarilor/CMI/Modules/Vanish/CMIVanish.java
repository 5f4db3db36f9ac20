/*
 * Holds one player's vanish settings in an EnumMap, filled on first access with each action's
 * default state. The isVanished action is never stored here: reading it builds a state from the
 * user's flag, and writing it goes straight to the user.
 */
package com.Quarilor.CMI.Modules.Vanish;

import com.Quarilor.CMI.Containers.CMIUser;

import java.util.EnumMap;
import java.util.Map;

/**
 * One player's vanish settings. The isVanished action is the player's vanished flag itself.
 */
public class CMIVanish {

    private final CMIUser user;
    private final Map<VanishAction, VanishActionState> states = new EnumMap<>(VanishAction.class);
    private long vanishedFrom = 0L;

    public CMIVanish(CMIUser user) {
        this.user = user;
    }

    public VanishActionState getState(VanishAction action) {
        if (action == VanishAction.isVanished)
            return new VanishActionStateBoolean(user.isVanished());
        return states.computeIfAbsent(action, VanishAction::getDefaultState);
    }

    public boolean is(VanishAction action) {
        return getState(action).is();
    }

    public void set(VanishAction action, boolean value) {
        if (action == VanishAction.isVanished) {
            user.setVanished(value);
            return;
        }
        VanishActionState state = getState(action);
        if (state instanceof VanishActionStateInt)
            ((VanishActionStateInt) state).setValue(value ? Math.max(1, ((VanishActionStateInt) state).getValue()) : 0);
        else
            ((VanishActionStateBoolean) state).setValue(value);
    }

    public void set(VanishAction action, int value) {
        VanishActionState state = getState(action);
        if (state instanceof VanishActionStateInt)
            ((VanishActionStateInt) state).setValue(Math.max(0, Math.min(value, action.getMaxValue())));
        else
            set(action, value > 0);
    }

    /**
     * When the player vanished, 0 when visible.
     */
    public long getVanishedFrom() {
        return vanishedFrom;
    }

    public void setVanishedFrom(long vanishedFrom) {
        this.vanishedFrom = vanishedFrom;
    }
}
