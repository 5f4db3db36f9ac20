package com.Quarilor.CMI.Modules.Dialogs;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;

import org.bukkit.entity.Player;

/**
 * Opening dialogs by name.
 */
public class CMIDialog {

    /**
     * The loaded dialog of that name; a switched-off dialog only for players holding the
     * disabled-dialog permission. Null when there is none.
     */
    public static CMICustomDialog getCustomDialog(Player player, String name) {
	if (name == null)
	    return null;
	boolean ignoreDisabled = player == null || PermissionsManager.CMIPerm.command_dialog_disabled.hasPermission(player);
	return CMI.getInstance().getDialogManager().getDialog(name, ignoreDisabled);
    }
}
