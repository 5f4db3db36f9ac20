package com.Quarilor.CMI.Modules.Dialogs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * A dialog from the Dialogs folder. Keys: Enabled, Title, Text (a line or lines), Body (parts: a
 * text with Lines, or an Item), Inputs (fields: text, boolean, slider, singleton), Buttons,
 * CanCloseWithEscape, Columns, and Permission / Placeholder for who may open it. Texts and
 * commands may hold [playerName], placeholders, the variables given when it is opened ([name]
 * style) and the inputs' values ([ID]).
 */
public class CMICustomDialog extends CMIDialog {

    private final String name;
    private boolean enabled = true;
    private CMICustomDialogCondition condition = new CMICustomDialogCondition();
    private Map<String, String> variables = new HashMap<String, String>();
    /** Per player: the variables of the dialog as last shown to that player. */
    private final Map<UUID, Map<String, String>> cache = new ConcurrentHashMap<UUID, Map<String, String>>();

    public CMICustomDialog(String name) {
	this.name = name;
    }

    /** Reads one dialog; null when the map holds no title, body, input or button. */
    @SuppressWarnings("unchecked")
    public static CMICustomDialog deserialize(String name, Map<String, Object> map) {
	if (name == null || map == null)
	    return null;
	CMICustomDialog d = new CMICustomDialog(name);
	if (map.get("Enabled") instanceof Boolean)
	    d.enabled = (Boolean) map.get("Enabled");
	if (map.get("Title") != null)
	    d.title = String.valueOf(map.get("Title"));
	if (map.get("CanCloseWithEscape") instanceof Boolean)
	    d.canCloseWithEscape = (Boolean) map.get("CanCloseWithEscape");
	if (map.get("Columns") instanceof Integer)
	    d.columns = (Integer) map.get("Columns");
	d.condition = CMICustomDialogCondition.deserialize(map);
	if (map.get("Text") instanceof List)
	    d.body.add(new CMIDialogText(new java.util.ArrayList<String>((List<String>) map.get("Text"))));
	else if (map.get("Text") != null)
	    d.body.add(new CMIDialogText(String.valueOf(map.get("Text"))));
	for (Map<String, Object> one : sections(map.get("Body"))) {
	    CMIDialogVisualField field = one.containsKey("Item") ? CMIDialogItem.deserialize(one) : CMIDialogText.deserialize(one);
	    if (field != null)
		d.body.add(field);
	}
	if (map.get("Inputs") instanceof Map) {
	    for (Map.Entry<String, Object> one : ((Map<String, Object>) map.get("Inputs")).entrySet()) {
		if (!(one.getValue() instanceof Map))
		    continue;
		CMIDialogInputField field = CMIDialogInputField.deserialize((Map<String, Object>) one.getValue());
		if (field == null)
		    continue;
		if (field.getId() == null)
		    field.setId(one.getKey());
		d.inputs.add(field);
	    }
	}
	for (Map<String, Object> one : sections(map.get("Buttons")))
	    d.buttons.add(CMIDialogButton.deserialize(one));
	if (d.title.isEmpty() && d.body.isEmpty() && d.inputs.isEmpty() && d.buttons.isEmpty())
	    return null;
	return d;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> sections(Object o) {
	List<Map<String, Object>> list = new java.util.ArrayList<Map<String, Object>>();
	if (o instanceof Map) {
	    for (Object one : ((Map<String, Object>) o).values()) {
		if (one instanceof Map)
		    list.add((Map<String, Object>) one);
	    }
	}
	return list;
    }

    public String getName() {
	return name;
    }

    public boolean isEnabled() {
	return enabled;
    }

    public CMICustomDialogCondition getCondition() {
	return condition;
    }

    /** The variables for the next show(), as "[name]" -> value. */
    public void setVariables(Map<String, String> variables) {
	this.variables = variables == null ? new HashMap<String, String>() : new HashMap<String, String>(variables);
    }

    public Map<String, String> getVariables() {
	return variables;
    }

    public void clearCache(UUID uuid) {
	cache.remove(uuid);
	CMIDialog.forget(uuid);
    }

    /** The player's variables of this dialog (those set last before it was shown to the player). */
    public Map<String, String> getVariables(Player player) {
	return player == null ? variables : cache.getOrDefault(player.getUniqueId(), variables);
    }

    @Override
    protected Map<String, String> startVariables(Player player) {
	return cache.getOrDefault(player.getUniqueId(), variables);
    }

    @Override
    protected void remember(Player player, Map<String, String> vars) {
	cache.put(player.getUniqueId(), new HashMap<String, String>(vars));
    }

    /**
     * Shows the dialog to the player with the variables set last, over the input values the player
     * gave it before (a button that runs commands shows it again).
     */
    @Override
    public void show(Player player) {
	Map<String, String> vars = new HashMap<String, String>(cache.getOrDefault(player.getUniqueId(), new HashMap<String, String>()));
	vars.putAll(variables);
	cache.put(player.getUniqueId(), vars);
	super.show(player);
    }
}
