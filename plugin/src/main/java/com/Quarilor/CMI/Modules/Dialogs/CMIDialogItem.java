/*
 * Describes an item shown in a dialog, given either as an ItemStack or as an item string. It
 * carries a size, tooltip and decoration flags, and an optional text. serialize and deserialize
 * convert it to and from a flat map with the keys Item, Text, ShowTooltip, ShowDecorations, Width
 * and Height.
 */
package com.Quarilor.CMI.Modules.Dialogs;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.bukkit.inventory.ItemStack;

public class CMIDialogItem extends CMIDialogVisualField {
    private String itemString = null;
    private ItemStack itemStack = null;
    /**
     * Height and width both default to 16, and serialize leaves them out while they keep that
     * value.
     */
    private int height = 16;
    private int width = 16;
    private boolean tooltip = true;
    private boolean decorations = true;

    /**
     * Optional text shown with the item; null means no text.
     */
    CMIDialogText text = null;

    public CMIDialogItem(ItemStack itemStack) {
	this.itemStack = itemStack;
    }

    public CMIDialogItem(String itemString) {
	this.itemString = itemString;
    }

    public String getItemString() {
	return itemString;
    }

    public CMIDialogText getText() {
	return text;
    }

    public int getHeight() {
	return height;
    }

    public int getWidth() {
	return width;
    }

    public boolean isTooltip() {
	return tooltip;
    }

    public boolean isDecorations() {
	return decorations;
    }

    public CMIDialogItem setTooltip(boolean tooltip) {
	this.tooltip = tooltip;
	return this;
    }

    public CMIDialogItem setDecorations(boolean decorations) {
	this.decorations = decorations;
	return this;
    }

    public CMIDialogItem setHeight(int height) {
	this.height = height;
	return this;
    }

    public CMIDialogItem setWidth(int width) {
	this.width = width;
	return this;
    }

    public CMIDialogItem setText(CMIDialogText text) {
	this.text = text;
	return this;
    }

    @Override
    public @Nonnull Map<String, Object> serialize() {
	// Only values that differ from the defaults are written. An item built from an ItemStack has
	// no item string, so its map has no Item key. The Text entry holds the CMIDialogText object
	// itself, not its serialized map.
	Map<String, Object> m = new HashMap<>();

	if (getItemString() != null)
	    m.put("Item", getItemString());

	if (getText() != null)
	    m.put("Text", getText());

	if (!isTooltip())
	    m.put("ShowTooltip", isTooltip());

	if (!isDecorations())
	    m.put("ShowDecorations", isDecorations());

	if (getHeight() != 16)
	    m.put("Height", getHeight());

	if (getWidth() != 16)
	    m.put("Width", getWidth());

	return m;
    }

    /**
     * Returns null when the Item key is absent. Text must be a nested map, the flags Boolean and
     * the sizes Integer, or the casts throw ClassCastException. The display condition is read from
     * the same section.
     */
    public static CMIDialogItem deserialize(Map<String, Object> section) {

	if (!section.containsKey("Item"))
	    return null;

	CMIDialogItem item = new CMIDialogItem((String) section.get("Item"));

	if (section.containsKey("Text"))
	    item.setText(CMIDialogText.deserialize((Map<String, Object>) section.get("Text")));

	item.setCondition(CMICustomDialogCondition.deserialize(section));

	if (section.containsKey("ShowTooltip")) {
	    item.setTooltip((Boolean) section.get("ShowTooltip"));
	}

	if (section.containsKey("ShowDecorations")) {
	    item.setDecorations((Boolean) section.get("ShowDecorations"));
	}

	if (section.containsKey("Width")) {
	    item.setWidth((Integer) section.get("Width"));
	}

	if (section.containsKey("Height")) {
	    item.setHeight((Integer) section.get("Height"));
	}

	return item;
    }

    public ItemStack getItemStack() {
	return itemStack;
    }

    public void setItemStack(ItemStack itemStack) {
	this.itemStack = itemStack;
    }

}
