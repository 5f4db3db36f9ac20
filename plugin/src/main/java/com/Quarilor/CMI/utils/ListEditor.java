package com.Quarilor.CMI.utils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.commands.CommandsHandler;

import net.Quarilor.CMILib.Chat.listMoveDirection;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

/**
 * An in-chat editor of a list of texts. {@link #showListForEditing} prints the list, each line with
 * buttons that run "[label] [command] moveup|movedown|edit|remove [index]", and an add line
 * ("add"). The command hands its arguments to {@link #processEditListClean}, which makes the change;
 * "edit [index]" and "add" with no text open a chat editor: the next chat line is the text.
 */
public class ListEditor {

    private enum Action {
	add, edit, remove, moveup, movedown;

	static Action get(String word) {
	    for (Action one : values()) {
		if (one.name().equalsIgnoreCase(word))
		    return one;
	    }
	    return null;
	}
    }

    /**
     * A copy of the list with the entry at index moved one place up or down; the list as it is
     * when the entry can't move that way.
     */
    public static List<String> move(List<String> list, int index, listMoveDirection direction) {
	int other = direction == listMoveDirection.Up ? index - 1 : index + 1;
	if (index < 0 || index >= list.size() || other < 0 || other >= list.size())
	    return list;
	List<String> moved = new ArrayList<String>(list);
	moved.set(other, list.get(index));
	moved.set(index, list.get(other));
	return moved;
    }

    /**
     * Prints the list for editing: title (when not empty), then each entry with move, edit and
     * remove buttons, then the add button. command is what follows the command label, e.g.
     * "editlocale -c:path". colored: entries shown with their colours, else as plain text.
     */
    public static boolean showListForEditing(Player player, String command, String title, List<String> list, boolean colored) {
	if (player == null || list == null)
	    return false;
	String base = CommandsHandler.getLabel() + " " + command + " ";
	if (title != null && !title.isEmpty())
	    new RawMessage().addText(LC.info_SpliterValue.getLocale("[value]", title)).show(player);
	for (int i = 0; i < list.size(); i++) {
	    String line = list.get(i) == null ? "" : list.get(i);
	    RawMessage rm = new RawMessage();
	    rm.addText("&e[^]").addHover("&7Move up").addCommand(base + Action.moveup + " " + i);
	    rm.addText("&e[v] ").addHover("&7Move down").addCommand(base + Action.movedown + " " + i);
	    rm.addText("&f" + (colored ? line : CMIChatColor.stripColor(CMIChatColor.translate(line)))).addHover(LC.modify_editSymbolHover.getLocale()).addCommand(base + Action.edit + " " + i);
	    rm.addText(LC.modify_deleteSymbol.getLocale()).addHover(LC.modify_deleteSymbolHover.getLocale("[text]", "")).addCommand(base + Action.remove + " " + i);
	    rm.show(player);
	}
	new RawMessage().addText(LC.modify_addSymbol.getLocale()).addHover(LC.info_Click.getLocale()).addCommand(base + Action.add).show(player);
	return true;
    }

    /**
     * Makes the change the arguments ask for (leading "-..." arguments, the command's own, are
     * skipped; then the action word, the index, the text), prints the list again and runs
     * onChange. False when the arguments hold no known action or a bad index.
     */
    public static boolean processEditListClean(String[] args, Player player, String command, String title, List<String> list, boolean colored, Runnable onChange) {
	int start = 0;
	while (start < args.length && args[start].startsWith("-"))
	    start++;
	Action action = start < args.length ? Action.get(args[start]) : null;
	if (action == null || player == null)
	    return false;

	int index = -1;
	int textStart = start + 1;
	if (action != Action.add) {
	    try {
		index = Integer.parseInt(args[start + 1]);
	    } catch (Exception e) {
		return false;
	    }
	    if (index < 0 || index >= list.size())
		return false;
	    textStart++;
	}
	String text = textStart < args.length ? String.join(" ", java.util.Arrays.copyOfRange(args, textStart, args.length)) : null;

	switch (action) {
	case add:
	case edit:
	    if (text == null) {
		CMI.getInstance().getCTextManager().addChatEditor(player, CommandsHandler.getLabel() + " " + command + " " + action + (index < 0 ? "" : " " + index) + " ");
		RawMessage rm = new RawMessage();
		rm.addText(LC.modify_commandEditInfoHover.getLocale());
		if (index >= 0)
		    rm.addHover(LC.info_PasteOld.getLocale()).addSuggestion(CMIChatColor.deColorize(list.get(index)));
		rm.show(player);
		return true;
	    }
	    if (action == Action.add)
		list.add(text);
	    else
		list.set(index, text);
	    break;
	case remove:
	    list.remove(index);
	    break;
	case moveup:
	case movedown:
	    List<String> moved = move(list, index, action == Action.moveup ? listMoveDirection.Up : listMoveDirection.Down);
	    if (moved != list) {
		list.clear();
		list.addAll(moved);
	    }
	    break;
	}
	if (onChange != null)
	    onChange.run();
	showListForEditing(player, command, title, list, colored);
	return true;
    }
}
