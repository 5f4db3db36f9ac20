package com.Quarilor.CMI.Modules.Dialogs;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.RawMessages.RawMessageCommand;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * A dialog from the Dialogs folder: a title, lines of text and buttons, each button running its
 * commands when clicked. It is shown in chat, the buttons as clickable parts. Texts and commands
 * may hold the sender/target variables, placeholders and the variables given when it is opened
 * ([name] style). A command starting with "console!" runs from the console, others as the player.
 */
public class CMICustomDialog {

    private static class Button {
	private String text;
	private String hover;
	private List<String> commands = new ArrayList<String>();
	private CMICustomDialogCondition condition = new CMICustomDialogCondition();
    }

    private final String name;
    private boolean enabled = true;
    private String title = "";
    private final List<String> text = new ArrayList<String>();
    private final List<Button> buttons = new ArrayList<Button>();
    private CMICustomDialogCondition condition = new CMICustomDialogCondition();
    private Map<String, String> variables = new HashMap<String, String>();
    /** Per player: the variables the dialog was last opened with. */
    private final Map<UUID, Map<String, String>> cache = new ConcurrentHashMap<UUID, Map<String, String>>();

    public CMICustomDialog(String name) {
	this.name = name;
    }

    /**
     * Reads one dialog: Enabled, Title, Text (line or list), Condition and Buttons (each with
     * Text, Hover, Commands and its own Condition). Null when the map holds no dialog.
     */
    @SuppressWarnings("unchecked")
    public static CMICustomDialog deserialize(String name, Map<String, Object> map) {
	if (name == null || map == null)
	    return null;
	CMICustomDialog d = new CMICustomDialog(name);
	if (map.get("Enabled") instanceof Boolean)
	    d.enabled = (Boolean) map.get("Enabled");
	if (map.get("Title") != null)
	    d.title = String.valueOf(map.get("Title"));
	d.text.addAll(toList(map.get("Text")));
	if (map.get("Condition") instanceof Map)
	    d.condition = CMICustomDialogCondition.deserialize((Map<String, Object>) map.get("Condition"));
	if (map.get("Buttons") instanceof Map) {
	    for (Object one : ((Map<String, Object>) map.get("Buttons")).values()) {
		if (!(one instanceof Map))
		    continue;
		Map<String, Object> bm = (Map<String, Object>) one;
		Button b = new Button();
		b.text = bm.get("Text") == null ? "[ ]" : String.valueOf(bm.get("Text"));
		b.hover = bm.get("Hover") == null ? null : String.valueOf(bm.get("Hover"));
		b.commands.addAll(toList(bm.get("Commands")));
		if (bm.get("Condition") instanceof Map)
		    b.condition = CMICustomDialogCondition.deserialize((Map<String, Object>) bm.get("Condition"));
		d.buttons.add(b);
	    }
	}
	if (d.title.isEmpty() && d.text.isEmpty() && d.buttons.isEmpty())
	    return null;
	return d;
    }

    private static List<String> toList(Object o) {
	List<String> list = new ArrayList<String>();
	if (o instanceof List) {
	    for (Object one : (List<?>) o)
		list.add(String.valueOf(one));
	} else if (o != null)
	    list.add(String.valueOf(o));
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

    /**
     * The variables for the next show(), as "[name]" -> value.
     */
    public void setVariables(Map<String, String> variables) {
	this.variables = variables == null ? new HashMap<String, String>() : new HashMap<String, String>(variables);
    }

    public void clearCache(UUID uuid) {
	cache.remove(uuid);
    }

    /**
     * The text with the player's dialog variables filled in.
     */
    public String updateVariables(Player player, String text) {
	Map<String, String> vars = player == null ? variables : cache.getOrDefault(player.getUniqueId(), variables);
	for (Map.Entry<String, String> one : vars.entrySet())
	    text = text.replace(one.getKey(), one.getValue());
	return text;
    }

    private String fill(Player player, String text) {
	text = updateVariables(player, text);
	text = CMI.getInstance().getLM().updateSnd(new Snd().setSender(player).setTarget(player), text);
	return CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders(player, text);
    }

    /**
     * Shows the dialog to the player, with the variables set last.
     */
    public void show(Player player) {
	cache.put(player.getUniqueId(), new LinkedHashMap<String, String>(variables));
	if (!title.isEmpty())
	    player.sendMessage(CMIChatColor.translate(fill(player, title)));
	for (String one : text)
	    player.sendMessage(CMIChatColor.translate(fill(player, one)));

	RawMessage rm = new RawMessage();
	boolean any = false;
	for (Button b : buttons) {
	    if (!b.condition.isConditionValid(player, this))
		continue;
	    if (any)
		rm.addText(" ");
	    any = true;
	    rm.addText(CMIChatColor.translate(fill(player, b.text)));
	    if (b.hover != null)
		rm.addHover(CMIChatColor.translate(fill(player, b.hover)));
	    rm.addCommand(new RawMessageCommand() {
		@Override
		public void run(CommandSender sender) {
		    click(player, b);
		}
	    });
	}
	if (any)
	    rm.show(player);
    }

    private void click(Player player, Button b) {
	if (!player.isOnline() || !b.condition.isConditionValid(player, this))
	    return;
	List<String> cmds = new ArrayList<String>();
	for (String one : b.commands)
	    cmds.add(fill(player, one));
	CMIScheduler.runTask(CMI.getInstance(), () -> {
	    for (String cmd : cmds) {
		if (cmd.toLowerCase().startsWith("console!")) {
		    String c = cmd.substring("console!".length()).trim();
		    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), c.startsWith("/") ? c.substring(1) : c);
		} else
		    CMI.getInstance().performCommand(player, cmd);
	    }
	});
    }
}
