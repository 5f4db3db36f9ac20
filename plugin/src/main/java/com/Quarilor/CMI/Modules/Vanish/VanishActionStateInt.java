/*
 * Numeric vanish action value, changeable in place; is() counts only values above zero, so 0 and
 * negatives mean off.
 */
package com.Quarilor.CMI.Modules.Vanish;

public class VanishActionStateInt extends VanishActionState {

    private int value;

    public VanishActionStateInt(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public boolean is() {
        return value > 0;
    }
}
