/*
 * Slider input holding start, end, step and optional initial values plus an action, all filled
 * from a config map by deserialize.
 */
package com.Quarilor.CMI.Modules.Dialogs;

import java.util.Map;
import java.util.function.BiConsumer;

import org.bukkit.entity.Player;

public class CMIDialogInputSlider extends CMIDialogInputField {

    private CMIDialogAction action = null;
    /**
     * There is no initial value by default, and start, end and step default to 0, 1 and 1.
     */
    private CMIDialogInputValue initialValue = new CMIDialogInputValue((Float) null);

    private CMIDialogInputValue start = new CMIDialogInputValue(0f);
    private CMIDialogInputValue end = new CMIDialogInputValue(1f);

    private CMIDialogInputValue step = new CMIDialogInputValue(1f);

    @Override
    public BiConsumer<Player, Float> getConsumer() {
	// Narrows the inherited consumer to a Float value through an unchecked cast.
	return (BiConsumer<Player, Float>) consumer;
    }

    @Override
    public Map<String, Object> serialize() {
	return null;
    }

    /**
     * CMIDialogInputField.deserialize calls this when Type says slider. Without a Type, it calls
     * this when Start, End, Step or InitialValue is present and no Options or boolean keys are.
     */
    public static CMIDialogInputSlider deserialize(Map<String, Object> map) {

	CMIDialogInputSlider one = new CMIDialogInputSlider();

	// Each key overrides its default only when present, so a map with just End keeps start 0 and
	// step 1. Values are parsed by CMIDialogInputValue.getValue.
	if (map.containsKey("InitialValue"))
	    one.setInitialValue(CMIDialogInputValue.getValue(map.get("InitialValue")));

	if (map.containsKey("Start"))
	    one.setStart(CMIDialogInputValue.getValue(map.get("Start")));

	if (map.containsKey("End"))
	    one.setEnd(CMIDialogInputValue.getValue(map.get("End")));

	if (map.containsKey("Step"))
	    one.setStep(CMIDialogInputValue.getValue(map.get("Step")));

	// The action is read from the same map as the slider settings.
	one.setAction(CMIDialogAction.deserialize(map));

	return one;
    }

    public CMIDialogAction getAction() {
	return action;
    }

    public CMIDialogInputSlider setAction(CMIDialogAction action) {
	this.action = action;
	return this;
    }

    public CMIDialogInputValue getInitialValue() {
	return initialValue;
    }

    public CMIDialogInputSlider setInitialValue(CMIDialogInputValue initialValue) {
	this.initialValue = initialValue;
	return this;
    }

    public CMIDialogInputValue getStart() {
	return start;
    }

    public CMIDialogInputSlider setStart(CMIDialogInputValue start) {
	this.start = start;
	return this;
    }

    public CMIDialogInputValue getEnd() {
	return end;
    }

    public CMIDialogInputSlider setEnd(CMIDialogInputValue end) {
	this.end = end;
	return this;
    }

    public CMIDialogInputValue getStep() {
	return step;
    }

    public CMIDialogInputSlider setStep(CMIDialogInputValue step) {
	this.step = step;
	return this;
    }

}
