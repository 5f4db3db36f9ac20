package com.Quarilor.CMI.Modules.Dialogs;

import java.util.Map;
import java.util.function.BiConsumer;

import org.bukkit.entity.Player;

/**
 * A tick box. OnTrue / OnFalse are the texts its value gives to the dialog's commands (default
 * "true" / "false"); Initial is whether it starts ticked (may be a placeholder).
 */
public class CMIDialogInputBoolean extends CMIDialogInputField {
    private CMIDialogInputValue initial = new CMIDialogInputValue(false);
    private String onTrue = "true";
    private String onFalse = "false";

    @Override
    public BiConsumer<Player, Boolean> getConsumer() {
	return (BiConsumer<Player, Boolean>) consumer;
    }

    public static CMIDialogInputBoolean deserialize(Map<String, Object> map) {
	CMIDialogInputBoolean result = new CMIDialogInputBoolean();
	if (map.containsKey("Initial"))
	    result.initial = new CMIDialogInputValue(map.get("Initial"));
	if (map.containsKey("OnTrue"))
	    result.onTrue = String.valueOf(map.get("OnTrue"));
	if (map.containsKey("OnFalse"))
	    result.onFalse = String.valueOf(map.get("OnFalse"));
	return result;
    }

    public CMIDialogInputValue getInitial() {
	return initial;
    }

    public String getOnTrue() {
	return onTrue;
    }

    public String getOnFalse() {
	return onFalse;
    }
}
