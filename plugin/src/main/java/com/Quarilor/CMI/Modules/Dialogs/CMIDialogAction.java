/*
 * Describes what a dialog button does: a list of action lines plus a CMIDialogButtonType.
 * deserialize builds it from a config map, and perform runs it for a player. A "[value]" token in
 * the lines can be replaced by a value passed to perform.
 */
package com.Quarilor.CMI.Modules.Dialogs;

import com.Quarilor.CMI.CMI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.entity.Player;

public class CMIDialogAction {

    private List<String> actions = null;
    private CMIDialogButtonType type = CMIDialogButtonType.COMMANDS;

    public CMIDialogAction(Object action, CMIDialogButtonType type) {
	// A List is used as given, a single String becomes a one-element mutable list, and any other
	// input leaves actions null.
	if (action instanceof List)
	    this.actions = (List<String>) action;
	else if (action instanceof String)
	    this.actions = new ArrayList<>(Arrays.asList((String) action));
	this.type = type;
    }

    public static CMIDialogAction deserialize(Map<String, Object> action) {
	// Button types are tried in enum declaration order, and the first one whose config key is
	// present wins. Null is returned when no key matches.
	for (CMIDialogButtonType actionType : CMIDialogButtonType.values()) {
	    if (actionType.getConfigEntry() != null && action.containsKey(actionType.getConfigEntry())) {
		return new CMIDialogAction(action.get(actionType.getConfigEntry()), actionType);
	    }
	}
	return null;
    }

    public @Nullable List<String> getActions() {
	return getActions(null);
    }

    public @Nullable List<String> getActions(String value) {
	if (value != null) {
	    // A fresh list is returned in both branches, so callers can change it without touching the
	    // stored actions. For example, "give [value] 1" with value "5" becomes "give 5 1".
	    ArrayList<String> cmdList = new ArrayList<>(actions);
	    for (int index = 0; index < actions.size(); index++) {
		cmdList.set(index, actions.get(index).replace("[value]", value));
	    }
	    return cmdList;
	}
	return new ArrayList<>(actions);
    }

    public CMIDialogButtonType getType() {
	return type;
    }

    public void perform(CMIDialog dialog, Player player) {
	perform(dialog, player, null);
    }

    public void perform(CMIDialog dialog, Player player, @Nullable String value) {
	switch (getType()) {
	case COMMANDS:
	    // The current dialog is shown again first, then the lines, after variable updating, run as
	    // the player's commands.
	    dialog.show(player);
	    CMI.getInstance().getSpecializedCommandManager().processAliasCmdsAsPlayer("Dialogs", CMIDialog.updateVariable(player, getActions(value)), player);
	    break;
	case OPENDIALOG:
	    // The first action line is taken as the dialog name. The lookup and show happen on an
	    // asynchronous task, and nothing is shown if no dialog has that name.
	    CMIScheduler.runTaskAsynchronously(CMI.getInstance(), () -> {
		CMICustomDialog tmp = CMI.getInstance().getDialogManager().getDialog(getActions(value).get(0), false);
		if (tmp != null)
		    tmp.show(player);
	    });
	    break;
	}
    }
}
