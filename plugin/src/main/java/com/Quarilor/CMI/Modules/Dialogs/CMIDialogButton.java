/*
 * Models one clickable dialog button with a label, tooltip, width, save flag, optional click
 * callback, display condition and at most one CMIDialogAction that sets its type. The setters
 * return this, so calls can be chained. serialize writes a config map that leaves out default
 * values, and deserialize reads such a map back.
 */
package com.Quarilor.CMI.Modules.Dialogs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.Quarilor.CMILib.Container.CMIList;
import net.Quarilor.CMILib.Container.CMINumber;

import org.bukkit.entity.Player;

public class CMIDialogButton {
    private String label;
    private int width = 250;
    private CMIDialogAction action = null;
    private String tooltip;
    private Consumer<Player> onClick = null;
    private boolean save = false;

    private CMICustomDialogCondition condition = new CMICustomDialogCondition();

    public CMIDialogButton(@Nullable String label) {
	this.label = label;
    }

    @Nullable
    public String getLabel() {
	return label;
    }

    public CMIDialogButton setLabel(String label) {
	this.label = label;
	return this;
    }

    @Nullable
    public CMIDialogAction getAction() {
	return action;
    }

    public CMIDialogButton setAction(@Nullable CMIDialogAction action) {
	this.action = action;
	return this;
    }

    @Nullable
    public String getCustomActionValue() {
	// Returns the first entry of the action's list, or null when there is no action or the list is
	// empty. serialize uses this for the URL, dialog and suggestion types.
	return action == null ? null : action.getActions().isEmpty() ? null : action.getActions().get(0);
    }

    @Nonnull
    public CMIDialogButtonType getType() {
	// A button with no action counts as CUSTOM, so serialize writes no action key for it.
	return action == null ? CMIDialogButtonType.CUSTOM : action.getType();
    }

    public int getWidth() {
	return width;
    }

    public CMIDialogButton setWidth(int width) {
	// Widths outside 1..9999 are pulled into range, so 0 becomes 1 and 20000 becomes 9999.
	// deserialize also goes through here.
	this.width = CMINumber.clamp(width, 1, 9999);
	return this;
    }

    @Nullable
    public String getTooltip() {
	return tooltip;
    }

    public CMIDialogButton setTooltip(@Nullable String tooltip) {
	this.tooltip = tooltip;
	return this;
    }

    public Map<String, Object> serialize() {
	Map<String, Object> map = new HashMap<>();

	if (getLabel() != null)
	    map.put("Label", getLabel());

	if (getTooltip() != null) {
	    // A multi-line tooltip is stored as a list split on newlines, and a single-line one stays
	    // a plain string.
	    if (getTooltip().contains("\n"))
		map.put("Tooltip", CMIList.stringToList(getTooltip(), "\n"));
	    else
		map.put("Tooltip", getTooltip());
	}

	if (getWidth() != 250)
	    map.put("Width", getWidth());

	if (isSave())
	    map.put("Save", true);

	switch (getType()) {
	// Commands keep the whole action list, while the other action types below store only the first
	// value.
	case COMMANDS:
	    if (getAction() != null)
		map.put("Commands", getAction().getActions());
	    break;
	case URL:
	    map.put("Url", getCustomActionValue());
	    break;
	case OPENDIALOG:
	    map.put("OpenDialog", getCustomActionValue());
	    break;
	case SUGGESTION:
	    map.put("Suggestion", getCustomActionValue());
	    break;
	default:
	    break;
	}

	return map;
    }

    public static CMIDialogButton deserialize(Map<String, Object> map) {

	// A missing label becomes an empty string rather than null.
	String label = map.containsKey("Label") ? (String) map.get("Label") : "";

	CMIDialogButton result = new CMIDialogButton(label);

	if (map.containsKey("Tooltip")) {
	    if (map.get("Tooltip") instanceof String)
		result.setTooltip((String) map.get("Tooltip"));
	    else if (map.get("Tooltip") instanceof List)
		result.setTooltip(CMIList.listToString((List<String>) map.get("Tooltip")));
	}

	if (map.containsKey("Save"))
	    result.setSave((Boolean) map.get("Save"));

	if (map.containsKey("Width"))
	    result.setWidth((int) map.get("Width"));

	result.setCondition(CMICustomDialogCondition.deserialize(map));

	// Types are checked in enum order and each match replaces the earlier action, so when several
	// action keys are present the last matching type wins. Types without a config key are skipped.
	for (CMIDialogButtonType type : CMIDialogButtonType.values()) {
	    if (type.getConfigEntry() != null && map.containsKey(type.getConfigEntry()))
		result.setAction(new CMIDialogAction(map.get(type.getConfigEntry()), type));
	}

	return result;
    }

    @Nullable
    public Consumer<Player> getOnClick() {
	return onClick;
    }

    public CMIDialogButton setOnClick(@Nullable Consumer<Player> onClick) {
	this.onClick = onClick;
	return this;
    }

    public boolean isSave() {
	return save;
    }

    public CMIDialogButton setSave(boolean save) {
	this.save = save;
	return this;
    }

    @Nonnull
    public CMICustomDialogCondition getCondition() {
	return condition;
    }

    public CMIDialogButton setCondition(@Nonnull CMICustomDialogCondition condition) {
	this.condition = condition;
	return this;
    }

}
