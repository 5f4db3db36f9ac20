/*
 * Single-choice input made of CMIDialogInputSingleton options, with at most one marked default as
 * entries are added. getEntries turns the options into Paper OptionEntry objects for a player and
 * marks which one starts selected. deserialize builds the options from the Options list of a
 * config map.
 */
package com.Quarilor.CMI.Modules.Dialogs;

import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput.OptionEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import org.bukkit.entity.Player;

public class CMIDialogInputSingletons extends CMIDialogInputField {

    List<CMIDialogInputSingleton> singletons = new ArrayList<>();
    private boolean defaultSet = false;

    private CMIDialogInputSingleton first = null;

    private CMIDialogAction action = null;

    public CMIDialogInputSingletons addEntry(CMIDialogInputSingleton entry) {
	add(entry);
	return this;
    }

    public CMIDialogInputSingletons addEntry(String id, String name) {
	return addEntry(id, name, false);
    }

    public CMIDialogInputSingletons addEntry(String id, String name, boolean resetTrue) {
	add(new CMIDialogInputSingleton(id, name, resetTrue));
	return this;
    }

    @Override
    public BiConsumer<Player, String> getConsumer() {
	return (BiConsumer<Player, String>) this.consumer;
    }

    private void add(CMIDialogInputSingleton value) {
	// Only the first default entry keeps its flag, and any later entry that arrives as default is
	// switched off.
	if (!defaultSet && value.isDefault()) {
	    defaultSet = true;
	} else if (defaultSet && value.isDefault()) {
	    value.setDefault(false);
	}

	if (first == null)
	    first = value;

	singletons.add(value);
    }

    public CMIDialogInputSingleton getEntry(String id) {
	for (CMIDialogInputSingleton one : singletons) {
	    // Ids match ignoring case here, unlike the exact match getEntries uses for the selected
	    // id.
	    if (one.getId().equalsIgnoreCase(id))
		return one;
	}
	return null;
    }

    public List<OptionEntry> getEntries(Player player, @Nullable String selected) {
	// This overload passes an empty variable map, while the dialog overload passes null when the
	// dialog is null.
	return getEntries(player, selected, new HashMap<>());
    }

    public List<OptionEntry> getEntries(Player player, @Nullable String selected, CMICustomDialog dialog) {
	return getEntries(player, selected, dialog == null ? null : dialog.getVariables());
    }

    public List<OptionEntry> getEntries(Player player, @Nullable String selected, Map<String, String> variables) {
	List<OptionEntry> result = new ArrayList<>();

	// If no default has been chosen, the first render marks the first option default and stores
	// that change.
	if (!defaultSet && !singletons.isEmpty()) {
	    singletons.set(0, singletons.get(0).setDefault(true));
	    defaultSet = true;
	}

	if (selected != null) {
	    boolean found = false;
	    for (CMIDialogInputSingleton site : singletons) {
		if (site.getId().equals(selected)) {
		    found = true;
		    break;
		}
	    }

	    // Only an exactly matching selected id takes this path, where each entry is initial just
	    // when its id equals the selection.
	    if (found) {

		for (CMIDialogInputSingleton one : singletons)
		    result.add(one.getOptionEntry(player, one.getId().equals(selected), variables));

		return result;
	    }
	}

	// Otherwise this flag stays true until some entry comes back initial, and false is passed for
	// every entry after that.
	boolean isFirstInitial = true;

	for (CMIDialogInputSingleton one : singletons) {

	    OptionEntry entry = one.getOptionEntryLimited(player, isFirstInitial, variables);

	    if (entry.initial())
		isFirstInitial = false;

	    result.add(entry);
	}

	return result;
    }

    public static CMIDialogInputSingletons deserialize(Map<String, Object> map) {

	CMIDialogInputSingletons result = new CMIDialogInputSingletons();

	if (map.containsKey("Options")) {
	    for (Map<String, Object> value : (List<Map<String, Object>>) map.get("Options")) {
		// Entries go through add, so the single-default rule also applies to loaded options.
		result.addEntry(CMIDialogInputSingleton.deserialize(value));
	    }
	}

	result.setAction(CMIDialogAction.deserialize(map));

	return result;

    }

    public CMIDialogAction getAction() {
	return action;
    }

    public void setAction(CMIDialogAction action) {
	this.action = action;
    }

}
