/*
 * Base for visual dialog fields: it gives each field a display condition, starting as a new
 * CMICustomDialogCondition, and a serialize method that subclasses override.
 */
package com.Quarilor.CMI.Modules.Dialogs;

import java.util.Map;

import javax.annotation.Nonnull;

public class CMIDialogVisualField {
    private CMICustomDialogCondition condition = new CMICustomDialogCondition();

    public Map<String, Object> serialize() {
	return null;
    }

    public @Nonnull CMICustomDialogCondition getCondition() {
	return condition;
    }

    public CMIDialogVisualField setCondition(@Nonnull CMICustomDialogCondition condition) {
	this.condition = condition;
	return this;
    }

}
