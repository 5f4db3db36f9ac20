/*
 * Holds an on/off vanish action value that can be changed in place; is() reports it unchanged, so
 * true means in force.
 */
package com.Quarilor.CMI.Modules.Vanish;

public class VanishActionStateBoolean extends VanishActionState {

    private boolean value;

    public VanishActionStateBoolean(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    @Override
    public boolean is() {
        return value;
    }
}
