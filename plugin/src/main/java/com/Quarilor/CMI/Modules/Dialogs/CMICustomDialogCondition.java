package com.Quarilor.CMI.Modules.Dialogs;

import java.util.Map;

import org.bukkit.entity.Player;

/**
 * When a dialog (or a part of it) may be shown: a Permission the player needs and Placeholder
 * checks such as "%cmi_user_balance%>=100" (see CMICustomDialogConditionPlaceholder). Dialog
 * variables in brackets are filled in before the checks.
 */
public class CMICustomDialogCondition {

    private String permission = null;
    private CMICustomDialogConditionPlaceholder placeholders = new CMICustomDialogConditionPlaceholder();

    /** Reads the Permission and Placeholder keys of the map (none: always valid). */
    public static CMICustomDialogCondition deserialize(Map<String, Object> map) {
	CMICustomDialogCondition cond = new CMICustomDialogCondition();
	if (map == null)
	    return cond;
	Object perm = map.get("Permission");
	if (perm instanceof String && !((String) perm).isEmpty())
	    cond.permission = (String) perm;
	cond.placeholders = CMICustomDialogConditionPlaceholder.deserialize(map);
	return cond;
    }

    /**
     * Whether the player meets every check; with no player there is nothing to check.
     */
    public boolean isConditionValid(Player player, CMICustomDialog dialog) {
	if (player == null)
	    return true;
	if (permission != null && !player.hasPermission(permission))
	    return false;
	return placeholders.isPlaceholderValid(player, dialog == null ? null : dialog.getVariables(player));
    }
}
