package com.Quarilor.CMI.Modules.Dialogs;

import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput.OptionEntry;

import java.util.Map;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;

/**
 * One option of a single-choice input: its id (the value the dialog's commands get), the name shown
 * and whether it is the one picked at first. File keys: ID, Name, Default.
 */
public class CMIDialogInputSingleton {
    private final String id;
    private final String name;
    private boolean isDefault;

    public CMIDialogInputSingleton(String id, String name, boolean isDefault) {
	this.id = id;
	this.name = name;
	this.isDefault = isDefault;
    }

    public static CMIDialogInputSingleton deserialize(Map<String, Object> map) {
	String id = String.valueOf(map.get("ID"));
	String name = map.containsKey("Name") ? String.valueOf(map.get("Name")) : id;
	return new CMIDialogInputSingleton(id, name, Boolean.TRUE.equals(map.get("Default")));
    }

    public String getId() {
	return id;
    }

    public boolean isDefault() {
	return isDefault;
    }

    public CMIDialogInputSingleton setDefault(boolean isDefault) {
	this.isDefault = isDefault;
	return this;
    }

    /** The option as the dialog shows it: the name with the player's and the given variables filled in. */
    public OptionEntry getOptionEntry(Player player, boolean initial, Map<String, String> variables) {
	String shown = name;
	if (variables != null) {
	    for (Map.Entry<String, String> one : variables.entrySet())
		shown = shown.replace(one.getKey(), one.getValue());
	}
	shown = CMIDialog.updateVariable(player, shown);
	return OptionEntry.create(id, LegacyComponentSerializer.legacySection().deserialize(CMIChatColor.translate(shown)), initial);
    }

    /** As getOptionEntry, initial only when asked for and this is the default option. */
    public OptionEntry getOptionEntryLimited(Player player, boolean initial, Map<String, String> variables) {
	return getOptionEntry(player, initial && isDefault, variables);
    }
}
