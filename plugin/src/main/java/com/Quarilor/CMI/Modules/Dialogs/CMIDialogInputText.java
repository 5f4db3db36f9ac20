/*
 * Holds the settings of a text input field in a dialog: initial text, length and line limits,
 * height and an optional action. Each setting is wrapped in a CMIDialogInputValue so it can be
 * read per player later. deserialize builds an instance from a flat config map, and every setter
 * returns this so calls can be chained.
 */
package com.Quarilor.CMI.Modules.Dialogs;

import java.util.Map;
import java.util.function.BiConsumer;

import org.bukkit.entity.Player;

public class CMIDialogInputText extends CMIDialogInputField {
    /**
     * Each setting starts out wrapping null, so the typed getters on it give null, 0 or false
     * until a config key or a setter replaces it.
     */
    private CMIDialogInputValue initial = new CMIDialogInputValue(null);
    private CMIDialogInputValue maxLength = new CMIDialogInputValue(null);
    private CMIDialogInputValue maxLines = new CMIDialogInputValue(null);
    private CMIDialogInputValue height = new CMIDialogInputValue(null);
    private CMIDialogAction action = null;

    @Override
    public BiConsumer<Player, String> getConsumer() {
        // Unchecked cast: the inherited consumer must have been stored as one that takes a player
        // and a string.
        return (BiConsumer<Player, String>) consumer;
    }

    @Override
    public Map<String, Object> serialize() {
        return null;
    }

    /**
     * Only keys present in the section are applied. MaxLines and Height are cast to Integer first,
     * so any other type there throws ClassCastException. getValue then stores the number as a
     * float, e.g. MaxLines 4 becomes 4.0f. The action is always read from the same section.
     */
    public static CMIDialogInputText deserialize(Map<String, Object> section) {
        CMIDialogInputText b = new CMIDialogInputText();

        if (section.containsKey("InitialText"))
            b.setInitialText(CMIDialogInputValue.getValue(section.get("InitialText")));

        if (section.containsKey("MaxLength"))
            b.setMaxLength(CMIDialogInputValue.getValue(section.get("MaxLength")));

        if (section.containsKey("MaxLines"))
            b.setMaxLines(CMIDialogInputValue.getValue((Integer) section.get("MaxLines")));

        if (section.containsKey("Height"))
            b.setHeight(CMIDialogInputValue.getValue((Integer) section.get("Height")));

        b.setAction(CMIDialogAction.deserialize(section));

        return b;
    }

    public CMIDialogInputValue getInitialText() {
        return initial;
    }

    /**
     * Sets initial text of the input field
     */
    public CMIDialogInputText setInitialText(CMIDialogInputValue initial) {
        this.initial = initial;
        return this;
    }

    public CMIDialogInputValue getMaxLength() {
        return maxLength;
    }

    /**
     * Sets max length of the input field
     */
    public CMIDialogInputText setMaxLength(CMIDialogInputValue maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    public CMIDialogInputValue getMaxLines() {
        return maxLines;
    }

    /**
     * Sets max amount of line for multiline text
     */
    public CMIDialogInputText setMaxLines(CMIDialogInputValue maxLines) {
        this.maxLines = maxLines;
        return this;
    }

    public CMIDialogInputValue getHeight() {
        return height;
    }

    /**
     * Sets height for multi line text field
     */
    public CMIDialogInputText setHeight(CMIDialogInputValue height) {
        this.height = height;
        return this;
    }

    public CMIDialogAction getAction() {
        return action;
    }

    /**
     * Sets action itself
     */
    public CMIDialogInputText setAction(CMIDialogAction action) {
        this.action = action;
        return this;
    }

}
