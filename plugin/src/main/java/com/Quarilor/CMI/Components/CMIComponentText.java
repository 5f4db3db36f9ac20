package com.Quarilor.CMI.Components;

/** A plain text piece of a component. */
public class CMIComponentText extends CMIComponentRoot {

    public CMIComponentText(String text) {
        super(text);
    }
}
