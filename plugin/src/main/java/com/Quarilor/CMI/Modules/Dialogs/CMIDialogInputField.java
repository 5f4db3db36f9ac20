/*
 * Base type for dialog input fields, holding the label, id, width, display condition and value
 * callback that every input kind shares. The static deserialize works out the input kind from a
 * config map and passes the map to the matching subclass. It then fills the common fields from the
 * same map.
 */
package com.Quarilor.CMI.Modules.Dialogs;

import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

import org.bukkit.entity.Player;

public class CMIDialogInputField {
    private String label = null;
    private String id = null;
    private int width = 200;

    private CMICustomDialogCondition condition = new CMICustomDialogCondition();

    /**
     * The value type is left open here, and each subclass narrows it with a cast in its own
     * getConsumer.
     */
    protected BiConsumer<Player, ?> consumer;

    public Map<String, Object> serialize() {
	return null;
    }

    public String getId() {
	return id;
    }

    public CMIDialogInputField setId(String id) {
	this.id = id;
	return this;
    }

    public BiConsumer<Player, ?> getConsumer() {
	return consumer;
    }

    public CMIDialogInputField setConsumer(BiConsumer<Player, ?> consumer) {
	this.consumer = consumer;
	return this;
    }

    public String getLabel(Player player) {
	// The stored label is resolved for the given player through CMIDialog.updateVariable each time
	// it is read.
	return CMIDialog.updateVariable(player, label);
    }

    public CMIDialogInputField setLabel(String label) {
	this.label = label;
	return this;
    }

    public static CMIDialogInputField deserialize(Map<String, Object> map) {
	String type = map.containsKey("Type") ? (String) map.get("Type") : "";

	// Without an explicit Type, the kind is guessed from the keys present: Options gives
	// singleton, OnTrue or OnFalse gives boolean, the slider keys give slider, and anything else
	// gives text.
	if (type.isEmpty()) {
	    if (map.containsKey("Options"))
		type = "singleton";
	    else if (map.containsKey("OnTrue") || map.containsKey("OnFalse"))
		type = "boolean";
	    else if (map.containsKey("Start") || map.containsKey("End") || map.containsKey("Step") || map.containsKey("InitialValue"))
		type = "slider";
	    else if (map.containsKey("InitialText") || map.containsKey("MaxLines") || map.containsKey("Height") || map.containsKey("MaxLength"))
		type = "text";
	    else
		type = "text";
	}

	CMIDialogInputField result = null;

	// Type is matched ignoring case, and an unrecognized value leaves result null so the method
	// returns null.
	switch (type.toLowerCase()) {
	case "singleton":
	    result = CMIDialogInputSingletons.deserialize(map);
	    break;
	case "slider":
	    result = CMIDialogInputSlider.deserialize(map);
	    break;
	case "boolean":
	    result = CMIDialogInputBoolean.deserialize(map);
	    break;
	case "text":
	    result = CMIDialogInputText.deserialize(map);
	    break;
	default:
	    break;
	}

	if (result == null)
	    return result;

	// Common fields are set after the subclass parser runs, so these values are the ones kept.
	// Width defaults to 200 and is not clamped.
	result.setLabel(map.containsKey("Label") ? (String) map.get("Label") : "");
	result.setWidth(map.containsKey("Width") ? (int) map.get("Width") : 200);
	result.setId(map.containsKey("ID") ? (String) map.get("ID") : null);
	result.setCondition(CMICustomDialogCondition.deserialize(map));

	return result;
    }

    public int getWidth() {
	return width;
    }

    public CMIDialogInputField setWidth(int width) {
	this.width = width;
	return this;
    }

    @Nonnull
    public CMICustomDialogCondition getCondition() {
	return condition;
    }

    public CMIDialogInputField setCondition(@Nonnull CMICustomDialogCondition condition) {
	this.condition = condition;
	return this;
    }

}
