package com.Quarilor.CMI.Components;

/**
 * One piece of text of a component, as written (colour codes or MiniMessage tags included).
 */
public class CMIComponentRoot {

    private final String text;

    public CMIComponentRoot(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }
}
